/*
 * Turns line-based text into named sections, each a Hashtable from key to value. The text is
 * either loaded as bytes through DrawUtil.loadBytes and decoded with the given encoding, or
 * decrypted through AssetDecrypter. parseText splits it into lines, and parseLine either switches
 * the current section on a ':name' header or stores a 'key,value' line in it, converting the value
 * with parseArray or parseMixedList. parseFile and readSection build a parser, fetch one section
 * and close the parser. The token scratch and separator are static, shared by all instances and
 * calls.
 */
package com.dorverel.engine;

import com.dorverel.app.AssetDecrypter;
import java.util.Hashtable;

public final class IniParser {
	private static String[] tokens;
	private static int tokenCount;
	/**
	 * Stays empty until a constructor runs; with an empty separator, indexOf returns the line
	 * start, so parseLine stores no entries.
	 */
	private static String separator;
	private String sectionName;
	private Hashtable sectionTable;
	private String lastKey;
	/**
	 * lastKey and lastTable cache the most recent getSection lookup, including a lookup that found
	 * nothing.
	 */
	private Hashtable lastTable = null;
	private Hashtable sections;

	static  {
		IniParser.separator = "";
	}

	public IniParser() {
		super();
		this.sections = new Hashtable();
		IniParser.separator = ",";
	}

	private IniParser(String path, int keyType, int valueType, String encoding) {
		super();
		this.sections = new Hashtable();
		IniParser.separator = ",";
		this.loadSource(path, keyType, valueType, encoding, true);
	}


	private IniParser(String path, String encoding) {
		super();
		this.sections = new Hashtable();
		IniParser.separator = ",";
		// Key type 0 makes the keys Integer and value type 3 makes the values trimmed String
		// arrays, read from plain text.
		this.loadSource(path, 0, 3, encoding, false);
	}

	private IniParser loadSource(String path, int keyType, int valueType, String encoding, boolean encrypted) {
		try {
			if(!encrypted) {
				byte[] data = DrawUtil.loadBytes(path);
				if(data != null) {
					this.parseText(new String(data, encoding), keyType, valueType);
				}
			}
			else {
				// the encrypted variant is read from "<base name>.iniencrypt"
				String content = AssetDecrypter.decryptAsset("key.des", new StringBuilder(String.valueOf(path.substring(0, path.indexOf(".")))).append(".iniencrypt").toString(), "temp.txt");
				System.out.println(content);
				this.parseText(content.trim(), keyType, valueType);
			}
		}
		catch(Exception e) {
			// Any failure, including one partway through parsing, is only printed; sections parsed
			// before it are kept.
			e.printStackTrace();
		}

		return this;
	}

	// type 0: int[], 1: short[], 2: byte[], 3: trimmed String[]
	public static final Object parseArray(String text, String delimiter, int type) {
		Object result;
		// Null text, a null delimiter or empty text yields null.
		if(text != null && delimiter != null) {
			int length = text.length();
			if(length == 0) {
				result = null;
			}
			else {
				IniParser.tokenCount = 0;
				IniParser.tokens = new String[length + 2];
				int delimiterLength = delimiter.length();
				split: {
					if(delimiterLength != 0) {
						// Example: "1,2" splits into "1" and "2"; a trailing delimiter, as in
						// "1,", adds an empty last token, which the numeric types below cannot
						// parse.
						int start = 0;
						int end;
						do {
							if(start > length) {
								break split;
							}

							end = text.indexOf(delimiter, start);
							if(end < 0) {
								end = length;
							}

							IniParser.tokens[IniParser.tokenCount] = text.substring(start, end);
							++IniParser.tokenCount;
							start = end + delimiterLength;
						} while(IniParser.tokenCount < IniParser.tokens.length);

						IniParser.tokens[IniParser.tokenCount] = text.substring(end, length);
						++IniParser.tokenCount;
					}
					else {
						IniParser.tokens[IniParser.tokenCount] = text;
						++IniParser.tokenCount;
					}
				}

				switch(type) {
					case 0: {
						int[] values = new int[IniParser.tokenCount - 0];
						int index = values.length - 1;
						while(index >= 0) {
							// Tokens are not trimmed for the numeric types, so " 2" throws
							// NumberFormatException; only type 3 trims.
							values[index] = Integer.valueOf(IniParser.tokens[index + 0]);
							--index;
						}

						result = values;
						break;
					}
					case 1: {
						short[] values = new short[IniParser.tokenCount - 0];
						int index = values.length - 1;
						while(index >= 0) {
							// Narrowing keeps the low 16 bits, so 70000 becomes 4464.
							values[index] = ((short)Integer.valueOf(IniParser.tokens[index + 0]).intValue());
							--index;
						}

						result = values;
						break;
					}
					case 2: {
						byte[] values = new byte[IniParser.tokenCount - 0];
						int index = values.length - 1;
						while(index >= 0) {
							// byteValue keeps the low 8 bits, so 200 becomes -56.
							values[index] = Integer.valueOf(IniParser.tokens[index + 0]).byteValue();
							--index;
						}

						result = values;
						break;
					}
					case 3: {
						String[] values = new String[IniParser.tokenCount - 0];
						int index = values.length - 1;
						while(index >= 0) {
							values[index] = IniParser.tokens[index + 0].trim();
							IniParser.tokens[index + 0] = null;
							--index;
						}

						result = values;
						break;
					}
					default: {
						result = null;
						break;
					}
				}

				IniParser.tokens = null;
				IniParser.tokenCount = 0;
			}
		}
		else {
			result = null;
		}

		return result;
	}

	private Hashtable getSection(String name) {
		// name must not be null. A repeated name returns the cached table without a new lookup.
		if(!name.equals(this.lastKey)) {
			this.lastKey = name;
			this.lastTable = (Hashtable)this.sections.get(name);
		}

		return this.lastTable;
	}

	public static final Hashtable parseFile(String path, int keyType, int valueType, String section, String encoding) {
		IniParser parser = new IniParser(path, keyType, valueType, encoding);
		Hashtable table = parser.getSection(section);
		// close clears only the outer map, so the returned section table keeps its entries.
		parser.close();
		return table;
	}

	public static final Hashtable readSection(String path, String section, String encoding) {
		IniParser parser = new IniParser(path, encoding);
		Hashtable table = parser.getSection(section);
		parser.close();
		return table;
	}

	private final void clearCache() {
		this.lastKey = null;
		this.lastTable = null;
	}

	private final void parseText(String text, int keyType, int valueType) {
		int position = 0;
		int length = text.length();
		int lineStart = 0;
		while(position < length) {
			int lineEnd = text.indexOf("\r", lineStart);
			if(lineEnd == -1) {
				lineEnd = text.indexOf("\n", lineStart);
				if(lineEnd == -1) {
					// no line break left: point at the last character
					lineEnd += length;
				}
			}

			// A carriage return is searched first; a newline is searched only when no carriage
			// return remains, and with neither, the line runs to the end of the text.
			switch(text.charAt(lineEnd)) {
				case '\n': 
				case '\r': {
					this.parseLine(text, lineStart, lineEnd, keyType, valueType);
					position = lineEnd + 1;
					if(length > position) {
						if(text.charAt(position) == '\n') {
							// A newline right after a carriage return belongs to the same break,
							// so CRLF ends one line, not two.
							++position;
						}

						lineStart = position;
					}

					break;
				}
				default: {
					position = lineEnd + 1;
					break;
				}
			}
		}

		// Parses a last line that has no line break after it.
		if(lineStart < length - 1) {
			this.parseLine(text, lineStart, length, keyType, valueType);
		}
	}

	private final void parseLine(String text, int start, int end, int keyType, int valueType) {
		// skip short lines and "//" comments
		if(end - start < 2 || (text.charAt(start) == '/' && text.charAt(start + 1) == '/')) {
			return;
		}

		// A line starting with ':' names the section that the following key lines go into; key
		// lines before any header have no table, since sectionTable is still null.
		switch(text.charAt(start)) {
			case ':': {
				String name = text.substring(start + 1, end);
				// Repeating an existing section name reuses its table, so the entries from both
				// blocks merge.
				if(!name.equals(this.sectionName)) {
					this.sectionName = name;
					this.sectionTable = this.getSection(this.sectionName);
					if(this.sectionTable == null) {
						this.sectionTable = new Hashtable();
						this.sections.put(this.sectionName, this.sectionTable);
						// getSection has just cached null for this name; without clearing, a later
						// getSection with the same name would return that null instead of the new
						// table.
						this.clearCache();
					}
				}

				break;
			}
			default: {
				int separatorIndex = text.indexOf(IniParser.separator, start);
				// The first separator splits the key from the value and must lie inside the line,
				// after its first character. Example: "3,10,20" with key type 0 and value type 0
				// stores 3 mapped to int[]{10, 20}.
				if(separatorIndex > start && separatorIndex < end) {
					String keyText = text.substring(start, separatorIndex);
					Object key;
					switch(keyType) {
						case 0: 
						case 1: 
						case 2: {
							try {
								key = Integer.valueOf(keyText);
							}
							catch(Exception e) {
								// Key text that is not a number becomes -1, so several such lines
								// overwrite each other.
								key = new Integer(-1);
							}

							break;
						}
						default: {
							key = keyText;
							break;
						}
					}

					Object value = text.substring(separatorIndex + 1, end);
					// Value types 0 to 3 go straight to parseArray as its type; 5 or more keeps
					// the raw string.
					switch(valueType) {
						case 0: 
						case 1: 
						case 2: 
						case 3: {
							value = IniParser.parseArray(((String)value), ",", valueType);
							break;
						}
						case 4: {
							value = IniParser.parseMixedList(((String)value), ",");
							break;
						}
						default: {
							break;
						}
					}

					// An empty value, as in "key,", comes back null from parseArray and stores
					// nothing.
					if(value != null) {
						this.sectionTable.put(key, value);
					}
				}

				break;
			}
		}
	}

	public static final String[] readStringArray(String text, String delimiter) {
		return (String[])IniParser.parseArray(text, delimiter, 3);
	}

	// numeric entries go to the int array and are cleared in the string array
	private static PooledArrays parseMixedList(String text, String delimiter) {
		PooledArrays result;
		String[] strings = (String[])IniParser.parseArray(text, delimiter, 3);
		if(strings != null) {
			// Example: "5, abc,7" gives numbers {5, 0, 7} and strings {null, "abc", null}; a
			// non-number leaves 0 in numbers.
			int[] numbers = new int[strings.length];
			int index = strings.length - 1;
			while(true) {
				if(index >= 0) {
					try {
						numbers[index] = Integer.parseInt(strings[index]);
						strings[index] = null;
					}
					catch(Exception e) {
					}

					--index;
					continue;
				}

				break;
			}

			result = PooledArrays.obtain();
			result.setInts(numbers);
			result.setStrings(strings);
		}
		else {
			result = null;
		}

		return result;
	}

	private void close() {
		this.clearCache();
		this.sections.clear();
		this.sections = null;
	}
}
