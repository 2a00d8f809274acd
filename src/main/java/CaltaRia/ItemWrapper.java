/*
 * Builds an ItemNode named after an ItemRef, filled with a deep copy of its item, or left empty
 * when the ref has no item.
 */
package CaltaRia;

/**
 * The item of an ItemRef as the run's item of that name.
 */
public class ItemWrapper extends ItemNode
{
	public ItemWrapper(ItemRef ref)
	{
		super(ref.getName());
		if (ref.getItem() != null) {
			copyFrom(ref.getItem(), true);
		}
	}
}
