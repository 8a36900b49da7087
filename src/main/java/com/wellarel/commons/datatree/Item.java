/*
 * Holds one typed value with its change time and archive flag, and encodes it in the tree's binary
 * format. DataTree creates Items through the package-private constructor and changes their name,
 * timestamp and flag directly. The type code from typeOf decides both how the data is encoded and
 * which DataTree getter can cast it. A record is the type byte, name, timestamp, archive flag and
 * a presence flag, followed by the data only when it is present.
 */
package com.wellarel.commons.datatree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

/**
 * One named value of a DataTree, with the time it was last changed and the archive flag that marks
 * it for the next FastShare upload. An item of type DELETED is what remove() leaves behind: it
 * carries the time of the deletion to the server and is hidden from every getter.
 */
public class Item {
	/**
	 * These codes are written as each record's type byte, so changing one breaks reading existing
	 * files; they must stay non-negative, because -1 marks a subtree.
	 */
	static final int DELETED = 0, STRING = 1, BOOLEAN = 2, INTEGER = 3, DATE = 4, BYTES = 5, OBJECT = 6,
			STRING_ARRAY = 13, INTEGER_ARRAY = 14;

	String name;
	/**
	 * Final, so changing an item's type means replacing the Item, as DataTree.set does.
	 */
	final int type;
	Object data;
	long timestamp;
	boolean archive;

	Item(String name, int type, Object data, long timestamp, boolean archive) {
		this.name = name;
		this.type = type;
		this.data = data;
		this.timestamp = timestamp;
		this.archive = archive;
	}

	static int typeOf(Object value) {
		if (value instanceof String) return STRING;
		if (value instanceof Boolean) return BOOLEAN;
		if (value instanceof Integer) return INTEGER;
		if (value instanceof Date) return DATE;
		if (value instanceof byte[]) return BYTES;
		if (value instanceof String[]) return STRING_ARRAY;
		if (value instanceof Integer[]) return INTEGER_ARRAY;
		return OBJECT;
	}

	public String getName() {
		return name;
	}

	public Object getData() {
		return data;
	}

	public int getType() {
		return type;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Shallow: the copy shares the data object, so an array held by both copies is changed in
	 * both.
	 */
	Item copy() {
		return new Item(name, type, data, timestamp, archive);
	}

	public String toString() {
		// Covers String[] and Integer[]; a byte[] shows only its length, for example "3 bytes".
		if (data instanceof Object[]) return Arrays.toString((Object[]) data);
		if (data instanceof byte[]) return ((byte[]) data).length + " bytes";
		return String.valueOf(data);
	}

	void write(DataOutputStream out) throws IOException {
		out.writeByte(type);
		writeString(out, name);
		out.writeLong(timestamp);
		out.writeBoolean(archive);
		// The presence flag comes before the data, so read can return an item with null data
		// without knowing how its type is laid out.
		out.writeBoolean(data != null);
		if (data == null) return;
		switch (type) {
		case STRING: writeString(out, (String) data); break;
		case BOOLEAN: out.writeBoolean((Boolean) data); break;
		case INTEGER: out.writeInt((Integer) data); break;
		case DATE: out.writeLong(((Date) data).getTime()); break;
		case BYTES: writeBytes(out, (byte[]) data); break;
		// The array length, then each element; a null String element goes through writeString's -1
		// marker.
		case STRING_ARRAY:
			out.writeInt(((String[]) data).length);
			for (String s : (String[]) data) writeString(out, s);
			break;
		case INTEGER_ARRAY:
			out.writeInt(((Integer[]) data).length);
			// Each Integer gets its own presence flag, so null elements survive: {1, null} writes
			// length 2, true, 1, false.
			for (Integer i : (Integer[]) data) {
				out.writeBoolean(i != null);
				if (i != null) out.writeInt(i);
			}
			break;
		// DELETED items carry null data and have already returned, so only OBJECT values reach
		// this branch.
		default:
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Serialized into a separate buffer first so that its byte count can be written ahead
			// of it, letting readBytes take exactly that block.
			ObjectOutputStream objects = new ObjectOutputStream(buffer);
			objects.writeObject(data);
			objects.close();
			writeBytes(out, buffer.toByteArray());
		}
	}

	/** Reads the rest of an item whose type byte has already been read. */
	static Item read(int type, DataInputStream in) throws IOException {
		// Java evaluates arguments left to right, so name, timestamp and archive flag are read in
		// the order write emitted them; the presence flag follows.
		Item item = new Item(readString(in), type, null, in.readLong(), in.readBoolean());
		if (!in.readBoolean()) return item;
		switch (type) {
		case STRING: item.data = readString(in); break;
		case BOOLEAN: item.data = in.readBoolean(); break;
		case INTEGER: item.data = in.readInt(); break;
		case DATE: item.data = new Date(in.readLong()); break;
		case BYTES: item.data = readBytes(in); break;
		case STRING_ARRAY:
			String[] strings = new String[in.readInt()];
			for (int i = 0; i < strings.length; i++) strings[i] = readString(in);
			item.data = strings;
			break;
		case INTEGER_ARRAY:
			Integer[] integers = new Integer[in.readInt()];
			for (int i = 0; i < integers.length; i++) integers[i] = in.readBoolean() ? in.readInt() : null;
			item.data = integers;
			break;
		default:
			try {
				// Any type code not listed above, unknown ones included, is read as a serialized
				// object; a class missing on this side surfaces as an IOException.
				item.data = new ObjectInputStream(new ByteArrayInputStream(readBytes(in))).readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		}
		return item;
	}

	/** Strings are written as a byte count and UTF-8 bytes, -1 for null, so they have no length limit. */
	static void writeString(DataOutputStream out, String s) throws IOException {
		// -1 tells null apart from a zero-length string, which writes a count of 0.
		if (s == null) out.writeInt(-1);
		else writeBytes(out, s.getBytes(StandardCharsets.UTF_8));
	}

	static String readString(DataInputStream in) throws IOException {
		int length = in.readInt();
		// Any negative count reads as null.
		if (length < 0) return null;
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return bytes;
	}
}
