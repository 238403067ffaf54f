package com.dorverel.app;

import com.dorverel.engine.IniParser;
import java.util.Hashtable;

/*
 * VndConfig: one cached instance per id, each holding the int[] stored under key 0 of the section
 * "VND<id>" in /vnd.ini.
 */
public final class VndConfig extends Sprite
{
	private static boolean initialized = false;

	private static Hashtable instances;

	private int[] values;

	private VndConfig()
	{
	}

	public static VndConfig forId(int id)
	{
		if (!initialized) {
			instances = new Hashtable();

			initialized = true;
		}

		Integer key = new Integer(id);

		VndConfig config = (VndConfig)instances.get(key);

		if (config == null)
		{
			// The file is parsed once per id; later calls return the cached instance.
			Hashtable section = IniParser.parseFile("/vnd.ini", 0, 0, "VND" + id, "UTF-8");

			config = new VndConfig();
			instances.put(key, config);

			config.values = section == null ? null : (int[])section.get(new Integer(0));
		}

		return config;
	}

	@Override
	public final boolean handleEvent(Event evt)
	{
		// Never consumes events.
		return false;
	}

	/**
	 * Returns the stored array itself, so changes show in every later forId for the same id.
	 */
	public final int[] getItemIds()
	{
		return this.values;
	}
}
