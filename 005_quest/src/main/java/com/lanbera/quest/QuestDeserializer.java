/*
 * Reads the tagged object stream that QuestSerializer writes. The constructor consumes and checks
 * the format version, then each readObject call reads a reference id, a one-byte type tag and that
 * type's payload, recursing for contained objects. Each object built is kept under its id so a
 * later type 95 entry returns the same instance. reset clears that table together with the source,
 * so ids restart in step with the writer.
 */
package com.lanbera.quest;

import com.lanbera.quest.search.Hit;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class QuestDeserializer extends DataReader {
	
	private InputBuffer source;
	/**
	 * Maps the id written before each object to the instance built from it; nulls and
	 * back-references are never stored.
	 */
	private HashMap objectsByRef = new HashMap();

	public QuestDeserializer(InputBuffer source) throws BadVersionException {
		this.source = source;
		int version = readInt();
		// The stream must open with this exact version number or construction fails.
		if (version != 70102)
			throw new BadVersionException(version);
	}
	
	@Override
	public long position() {
		return source.position();
	}

	@Override
	protected void readBytes(byte[] buffer, int offset, int count) {
		source.read(buffer, offset, count);
	}
	
	@Override
	public void reset() {
		objectsByRef.clear();
		source.reset();
	}
	
	@Override
	protected void seek(long pos) {
		source.seek(pos);
	}
	
	/**
	 * Any nonzero byte counts as true.
	 */
	public boolean readBoolean() {
		if (readByte() == 0x00)
			return false;
		else
			return true;
	}


	public float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	public Object readObject() throws IOException {
		Object result = null;
		// The id precedes the type tag even for null and reference entries, where it is read and
		// ignored.
		int objectRef = readVarInt();
		byte type = readByte();
		switch (type) {
			case 0: { // null
				return null;
			}
			case 1: { // QSerializable
				String className = readString();
				// The named class is loaded and created empty, then fills its own state from this
				// stream.
				QSerializable obj = (QSerializable) instantiate(className);
				obj.deserialize(this);
				result = obj;
				break;
			}
			case 2: { // String
				result = readString();
				break;
			}
			case 3: { // Vector
				Vector vector = new Vector();
				int total = readVarInt();
				for (int i = 0; i < total; i++) {
					vector.addElement(readObject());
				}
				result = vector;
				break;
			}
			case 5: { // Hashtable
				Hashtable hashtable = new Hashtable();
				int total = readVarInt();
				for (int i = 0; i < total; i++) {
					Object key = readObject();
					Object val = readObject();
					hashtable.put(key,val);
				}
				result = hashtable;
				break;
			}
			case 4: { // Properties
				Properties properties = new Properties();
				int total = readVarInt();
				for (int i = 0; i < total; i++) {
					Object key = readObject();
					Object val = readObject();
					properties.put(key, val);
				}
				result = properties;
				break;
			}
			case 6: { // Locale
				String language = (String) readObject();
				String country = (String) readObject();;
				result = new Locale(language, country);
				break;
			}
			case 7: { // HashMap
				HashMap map = new java.util.HashMap();
				int total = readVarInt();
				for (int i = 0; i < total; i++) {
					Object key = readObject();
					Object val = readObject();
					map.put(key,val);
				}
				result = map;
				break;
			}
			case 8: { // byte[]
				int size = readInt();
				if (size < 0) {
					throw new IOException("Invalid byte array size: " + size);
				}
				byte[] bytes = new byte[size];
				readFully(bytes, 0, size);
				result = bytes;
				break;
			}
			case 9: { // Boolean
				result = this.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
				break;
			}
			// Only the message survives; the result is a plain Exception whatever throwable was
			// written.
			case 10: { // exception message
				String msg = (String) readObject();
				result = new Exception(msg);
				break;
			}
			case 11: { // Integer
				result = new Integer(readInt());
				break;
			}
			
			// The id after the tag must be one an earlier object was registered under, else
			// reading fails.
			case 95: { // reference to an object read before
				Integer refId = new Integer(readVarInt());
				Object obj = objectsByRef.get(refId);
				if (obj == null) {
					throw new IOException("Can't find object by deference " + refId);
				}
				return obj;
			}
			
			case 16: { // Hit[]
				int count = readInt();
				if (count < 0) {
					throw new IOException("Invalid array size: " + count);
				}
				Hit[] hits = new Hit[count];
				for (int i = 0; i < count; i++) {
					hits[i] = (Hit) readObject();
				}
				result = hits;
				break;
			}

			case 32: { // Document
				Document doc = new Document();
				// Fields are read while a true flag precedes each one; a false flag ends the
				// document.
				while (readBoolean()) {
					DocField f = (DocField) readObject();
					doc.add(f);
				}
				result = doc;
				break;
			}

			case 33: { // DocField
				String name = readString();
				// The first flag is the writer's unindexed flag; only unindexed fields can be read
				// back.
				if (readBoolean()) {
					if (readBoolean()) { // binary value
						boolean isStored = readBoolean();
						FieldStorage storage;
						if (isStored)
							storage = FieldStorage.YES;
						else
							storage = FieldStorage.NO;
						byte[] value = (byte[]) readObject();
						result = new DocField(name, value, storage);
						break;
					}
					String value = (String) readObject();
					// String fields come back as neither stored nor indexed; only binary fields
					// keep the stored flag.
					result = new DocField(name, value, FieldStorage.NO, FieldIndexMode.NO);
					break;
				}
				throw new RuntimeException("Unsupported serialization of indexed fields");
			}


			default:
				throw new IOException("Unknown object type: " + type);
		}
		objectsByRef.put(new Integer(objectRef), result);
		return result;
	}


	/**
	 * Loads the class without initializing it and rejects any class not implementing QSerializable
	 * before creating an instance, which needs an accessible no-argument constructor; any other
	 * failure becomes an IOException with the cause's class name and message.
	 */
	protected Object instantiate(String className) throws IOException {
		Object result = null;
		try {
			Class clazz = Class.forName(className, false, QuestDeserializer.class.getClassLoader());
			if (!QSerializable.class.isAssignableFrom(clazz)) {
				throw new IOException("Not QSerializable: " + className);
			}
			result = clazz.newInstance();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getClass().getName() + " - " + e.getMessage());
		}
		return result;
	}

}
