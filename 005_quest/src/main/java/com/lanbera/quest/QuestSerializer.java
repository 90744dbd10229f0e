/*
 * Writes objects as the tagged stream QuestDeserializer reads: the format version first, then for
 * each writeObject a reference id, a type tag and a payload, recursing into containers, documents
 * and QSerializable objects. Each non-null object is registered by identity before its payload is
 * written, so writing the same instance again emits only a type 95 back-reference carrying its id.
 * reset clears that list together with the buffer, keeping ids in step with a reader reset the
 * same way.
 */
package com.lanbera.quest;

import com.lanbera.quest.search.Hit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class QuestSerializer extends DataWriter {
	
	private StoreOutputBuffer sink;
	
	/*
	 * Objects written so far. An object written again is stored as a
	 * reference to its position in this list.
	 */
	private List writtenObjects;

	/**
	 * Starts with the format version that QuestDeserializer checks.
	 */
	public QuestSerializer(StoreOutputBuffer sink) {
		this.sink = sink;
		this.writtenObjects = new ArrayList();
		writeInt(70102);
	}

	/**
	 * Ids are 1-based: the first object registered gets 1, matching what findObjectIndex returns.
	 */
	private int registerObject(Object obj) {
		writtenObjects.add(obj);
		return writtenObjects.size();
	}

	/**
	 * Compares by identity, so an equal but distinct object is written in full; returns -1 when
	 * the object was not written yet.
	 */
	private int findObjectIndex(Object obj) {
		for (int i=0; i<writtenObjects.size(); i++) {
			Object object = writtenObjects.get(i);
			if (obj == object) {
				return i+1;
			}
		}
		return -1;
	}
	
	@Override
	protected void writeBytes(byte[] arr, int offset, int length) {
		this.sink.write(arr, offset, length);
	}

	@Override
	public void reset() {
		this.writtenObjects.clear();
		super.reset();
		this.sink.reset();
	}

	public void writeBoolean(boolean val) {
		if (val) {
			this.writeByte((byte) 1);
		} else {
			this.writeByte((byte) 0);
		}
	}


	public void writeFloat(float number) {
		writeInt(Float.floatToIntBits(number));
	}

	public void writeObject(Object obj) throws IOException {
		// Null is written as id 0 with tag 0 and is never registered.
		if (obj == null) {
			writeVarInt(0);
			writeByte((byte) 0);
			return;
		}
		
		int ref = this.findObjectIndex(obj);
		// A back-reference is id 0, tag 95, then the earlier object's id.
		if (ref > 0) {
			writeVarInt(0);
			writeByte((byte) 95);
			writeVarInt(ref);
			return;
		} else {
			writeVarInt(this.registerObject(obj));
		}
		
		if (obj instanceof QSerializable) {
			writeByte((byte) 1);
			String className = obj.getClass().getName();
			writeString(className);
			QSerializable serializable = (QSerializable) obj;
			serializable.serialize(this);
		} else if (obj instanceof String) {
			writeByte((byte) 2);
			writeString(obj.toString());
		} else if (obj instanceof Vector) {
			writeByte((byte) 3);
			Vector vector = (Vector) obj;
			// The size is written before enumerating; if the number of elements seen differs, the
			// reader would fall out of step, so the mismatch is raised as an IOException.
			int size=vector.size();
			writeVarInt(size);
			int count=0;
			Enumeration elms = vector.elements();
			while(elms.hasMoreElements()){
				Object o = elms.nextElement();
				count++;
				writeObject(o);
			}
			if(size!=count) {
				throw new IOException("Can't serialize inconsistent: " + obj);
			}
		} else if (obj instanceof Properties) {
			// Properties is tested before Hashtable, which it extends, so it keeps its own tag and
			// is read back as Properties.
			writeByte((byte) 4);
			Properties properties = (Properties) obj;
			int size = properties.size();
			writeVarInt(size);
			int count=0;
			Enumeration keys = properties.keys();
			while(keys.hasMoreElements()){
				Object key = keys.nextElement();
				Object value = properties.get(key);
				count++;
				this.writeObject(key);
				this.writeObject(value);
			}
			if(size!=count) {
				throw new IOException("Can't serialize inconsistent: " + obj);
			}
		} else if (obj instanceof Hashtable) {
			writeByte((byte) 5);
			Hashtable hashtable = (Hashtable) obj;
			int size=hashtable.size();
			writeVarInt(size);
			int count=0;
			Enumeration keys = hashtable.keys();
			while(keys.hasMoreElements()){
				Object key =keys.nextElement();
				Object value=hashtable.get(key);
				count++;
				writeObject(key);
				writeObject(value);
			}
			if(size!=count) {
				throw new IOException("Can't serialize inconsistent: " + obj);
			}
		} else if (obj instanceof Locale) {
			writeByte((byte) 6);
			Locale locale = (Locale) obj;
			writeObject(locale.getLanguage());
			writeObject(locale.getCountry());
		} else if (obj instanceof HashMap) {
			writeByte((byte) 7);
			HashMap map = (HashMap) obj;
			int size = map.size();
			writeVarInt(size);
			int count = 0;
			Iterator iter = map.keySet().iterator();
			while (iter.hasNext()) {
				Object key = iter.next();
				Object value = map.get(key);
				count++;
				this.writeObject(key);
				this.writeObject(value);
			}
			if (size != count) {
				throw new IOException("Can't serialize inconsistent: " + obj);
			}
		} else if (obj instanceof byte[]) {
			writeByte((byte) 8);
			byte[] arr = (byte[]) obj;
			// The byte array length is a fixed int rather than a varint, as the reader expects.
			writeInt(arr.length);
			writeFully(arr, arr.length);
		} else if (obj instanceof Boolean) {
			writeByte((byte) 9);
			writeBoolean(((Boolean)obj).booleanValue());
		} else if (obj instanceof Throwable) {
			// Only the message is written; the reader rebuilds a plain Exception from it.
			writeByte((byte) 10);
			writeObject(((Throwable)obj).getMessage());
		} else if (obj instanceof Integer) {
			writeByte((byte) 11);
			writeInt(((Integer)obj).intValue());
		} else if (obj instanceof Hit[]) {
			// The Hit array length is a fixed int, and each hit is written as its own object.
			writeByte((byte) 16);
			Hit[] arr = (Hit[]) obj;
			writeInt(arr.length);
			for (int i = 0; i < arr.length; i++) {
				this.writeObject(arr[i]);
			}
		} else if (obj instanceof Document) {
			writeByte((byte) 32);
			Document doc = (Document) obj;
			Enumeration e = doc.fields();
			while (e.hasMoreElements()) {
				DocField f = (DocField) e.nextElement();
				// Each field is preceded by true and the list ends with false, so no field count
				// is written.
				writeBoolean(true);
				this.writeObject(f);
			}
			writeBoolean(false);
		} else if (obj instanceof DocField) {
			writeByte((byte) 33);
			DocField f = (DocField) obj;
			writeString(f.getName());
			// The unindexed flag is written before the check, so an indexed field fails after its
			// tag and name are already in the buffer.
			writeBoolean(f.isUnindexed());
			if (! f.isUnindexed()) {
				throw new RuntimeException("Unsupported serialization of indexed fields");
			}
			// Binary fields also carry the stored flag, while string fields carry only their
			// value.
			if (f.isBinary()) {
				writeBoolean(true);
				writeBoolean(f.isStored());
				this.writeObject(f.getBinaryValue());
			} else {
				writeBoolean(false);
				this.writeObject(f.getStringValue());
			}
		} else {
			// Any other type fails, and a container holding such an element fails partway through
			// its payload.
			throw new IOException("Not QSerializable: " + obj.getClass().getName());
		}
	}
}
