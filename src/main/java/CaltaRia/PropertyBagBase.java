/*
 * Maps the ItemNode value API onto abstract settings operations that a subclass provides, so
 * reads, writes, removals, name listings and counts all go to that subclass's settings store.
 */
package CaltaRia;

import java.util.Vector;

/**
 * An item whose values live in a service (the _settings item): reading, writing, deleting and
 * listing its names go to the methods a subclass gives.
 */
public abstract class PropertyBagBase extends ItemNode
{
	/**
	 * Returned by getName; it stays null unless a subclass sets it.
	 */
	protected String itemName;

	public abstract ItemNode createSettings(String prefix, boolean doBackup) throws FeedException;
	public abstract String getSettingValue(String key, boolean doBackup) throws FeedException;
	public abstract String getCachedValue(String key, boolean doBackup, int index) throws FeedException;
	public abstract Vector getSettingValues(String key, boolean doBackup);
	public abstract void setSetting(String key, String value) throws FeedException;
	public abstract Vector listSettingNames(String key, boolean sorted);
	public abstract void deleteSetting(String key) throws FeedException;
	public abstract void setSettings(ItemNode toSet, boolean saveBackups) throws FeedException;
	public abstract int getSettingCount(String key, boolean doBackup) throws FeedException;

	public String getName() { return itemName; }

	/**
	 * The inherit flag is passed on as doBackup.
	 */
	@Override
	public String getValue(String name, boolean inherit) { return getSettingValue(name, inherit); }

	@Override
	public Vector<String> getValues(String name, boolean inherit) { return getSettingValues(name, inherit); }

	@Override
	public void setValue(String name, String value)
	{
		// A null value deletes the setting instead of storing null.
		if (value == null) {
			deleteSetting(name);
		} else {
			setSetting(name, value);
		}
	}

	@Override
	public void remove(String pattern) { deleteSetting(pattern); }

	@Override
	public Vector<String> getNames(String pattern, boolean inherit) { return listSettingNames(pattern, false); }

	/**
	 * Always counts with doBackup set to false.
	 */
	@Override
	public int getValueCount(String name) { return getSettingCount(name, false); }
}
