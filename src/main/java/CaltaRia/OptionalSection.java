/*
 * A HeaderSection fixed at tag 2. Its enabled flag starts false and is only stored here.
 */
package CaltaRia;

/**
 * A section that is read and written only when enabled (an INTEGER, tag 2).
 */
class OptionalSection extends HeaderSection
{
	private boolean enabled;

	public OptionalSection()
	{
		tag = 2;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
