package javax.microedition.canvas;

public final class ResourceKey
{
	public int index;
	private int kind;
	private int variant;
	private String label;

	public final String getLabel()
	{
		return label;
	}

	/**
	 * Equality needs the same instance, or matching kind and variant plus the same non-null label
	 * object; index plays no part.
	 */
	@Override
	public final boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (obj != null && obj instanceof ResourceKey)
		{
			ResourceKey key = (ResourceKey)obj;
			if ((key.kind == kind) && key.variant == variant)
			{
				if (key.label != null && key.label == label)
				{
					return true;
				}
			}
		}
		return false;
	}
}
