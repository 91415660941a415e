/*
 * Converts objects to and from byte arrays. DEFAULT delegates to ObjectMarshaller. STRING uses
 * DataOutputStream's modified UTF-8 with a two-byte length prefix, and LONG_STRING writes plain
 * UTF-8 bytes. MapSerializer and CollectionSerializer compose element serializers: each element is
 * written as a 4-byte big-endian length followed by its bytes, and deserialization rebuilds the
 * container by instantiating a given class reflectively. The string and container serializers turn
 * null into an empty array.
 */
package com.cydevia.core.util.collection.buffered;

import com.cydevia.core.util.ObjectMarshaller;
import com.cydevia.core.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IObjectSerializer
{
	byte []EMPTY_BYTE_ARRAY = new byte []{};

	IObjectSerializer DEFAULT = new IObjectSerializer() {
		@Override
		@NotNull
		public byte [] serialize(@Nullable Object o) throws IOException
		{
			return ObjectMarshaller.serialize(o);
		}

		@Override
		@Nullable
		public Object deserialize(@NotNull byte [] b) throws IOException, ClassNotFoundException
		{
			return ObjectMarshaller.deserialize(b);
		}
	};

	IObjectSerializer STRING = new IObjectSerializer() {
		@Override
		@NotNull
		public byte [] serialize(@Nullable Object o) throws IOException
		{
			if (o == null)
				return EMPTY_BYTE_ARRAY;
			String s = (String) o;
			DataOutputStream dos = null;
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream(s.length());
				dos = new DataOutputStream(baos);
				// writeUTF allows at most 65535 encoded bytes and throws UTFDataFormatException
				// beyond that; "abc" becomes 00 03 61 62 63.
				dos.writeUTF(s);
				dos.flush();
				return baos.toByteArray();
			} finally {
				StreamUtils.safeClose(dos);
			}
		}

		@Override
		@Nullable
		public Object deserialize(@NotNull byte [] b) throws IOException, ClassNotFoundException
		{
			DataInputStream dis = null;
			try {
				dis = new DataInputStream(new ByteArrayInputStream(b));
				return dis.readUTF();
			} finally {
				StreamUtils.safeClose(dis);
			}
		}
	};

	IObjectSerializer LONG_STRING = new IObjectSerializer() {
		@Override
		@NotNull
		public byte [] serialize(@Nullable Object o) throws IOException
		{
			if (o == null)
				return EMPTY_BYTE_ARRAY;
			// No length prefix and no size cap; an empty array decodes to "", not null.
			return ((String) o).getBytes("UTF-8");
		}

		@Override
		@Nullable
		public Object deserialize(@NotNull byte [] b) throws IOException, ClassNotFoundException
		{
			return new String(b, "UTF-8");
		}
	};

	@NotNull
	byte [] serialize(@Nullable Object o) throws IOException;

	@Nullable
	Object deserialize(@NotNull byte [] b) throws IOException, ClassNotFoundException;

	class MapSerializer implements IObjectSerializer
	{
		@NotNull
		private final Class mapClass;
		@NotNull
		private final IObjectSerializer keySerializer;
		@NotNull
		private final IObjectSerializer valueSerializer;

		/**
		 * @param mapClass instantiable map class, e.g. LinkedHashMap.class
		 * @param keySerializer key serializer, null=DEFAULT
		 * @param valueSerializer value serializer, null=DEFAULT
		 */
		public MapSerializer(@NotNull Class mapClass, @Nullable IObjectSerializer keySerializer, @Nullable IObjectSerializer valueSerializer)
		{
			this.mapClass = mapClass;
			this.keySerializer = (keySerializer != null) ? keySerializer : DEFAULT;
			this.valueSerializer = (valueSerializer != null) ? valueSerializer : DEFAULT;
		}

		@Override
		@NotNull
		public byte [] serialize(@Nullable Object o) throws IOException
		{
			// A null map becomes an empty array, which deserialize turns into an empty instance of
			// mapClass.
			if (o == null)
				return EMPTY_BYTE_ARRAY;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Map.Entry e;
			// Key and value blocks alternate, in the map's iteration order.
			for (Iterator i = ((Map) o).entrySet().iterator(); i.hasNext();) {
				e = (Map.Entry) i.next();
				CollectionSerializer.writeArray(baos, keySerializer.serialize(e.getKey()));
				CollectionSerializer.writeArray(baos, valueSerializer.serialize(e.getValue()));
			}
			return baos.toByteArray();
		}

		@Override
		@Nullable
		public Object deserialize(@NotNull byte [] b) throws IOException, ClassNotFoundException
		{
			Map m;
			byte [] bkey;
			byte [] bvalue;
			try {
				// newInstance needs an accessible no-arg constructor; any failure is wrapped in
				// RuntimeException.
				m = (Map) mapClass.newInstance();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
			// Each step consumes a 4-byte header plus a payload: a STRING key "a" (3 bytes) and a
			// 5-byte value take 7 + 9 = 16 bytes. Truncated input throws inside readArray.
			for (int i = 0; i < b.length;) {
				bkey = CollectionSerializer.readArray(b, i);
				i += bkey.length + 4;
				bvalue = CollectionSerializer.readArray(b, i);
				i += bvalue.length + 4;
				m.put(keySerializer.deserialize(bkey), valueSerializer.deserialize(bvalue));
			}
			return m;
		}
	}

	class CollectionSerializer implements IObjectSerializer
	{
		@NotNull
		private final Class collClass;
		@NotNull
		private final IObjectSerializer elemSerializer;

		/**
		 * Big-endian length header; a length of 300 is written as 00 00 01 2C before the bytes.
		 */
		public static void writeArray(@NotNull OutputStream out, byte [] b) throws IOException
		{
			final int len = b.length;
			out.write((len >> 24) & 0xFF);
			out.write((len >> 16) & 0xFF);
			out.write((len >> 8) & 0xFF);
			out.write(len & 0xFF);
			out.write(b);
		}

		@NotNull
		public static byte [] readArray(@NotNull byte [] b, int off)
		{
			int len = ((((int) b[off++]) & 0xff) << 24);
			len |= ((((int) b[off++]) & 0xff) << 16);
			len |= ((((int) b[off++]) & 0xff) << 8);
			len |= ((int) b[off++]) & 0xff;
			byte [] ret = new byte [len];
			System.arraycopy(b, off, ret, 0, len);
			return ret;
		}

		/**
		 * @param collClass instantiable collection class, e.g. ArrayList.class
		 * @param elemSerializer element serializer, null=DEFAULT
		 */
		public CollectionSerializer(@NotNull Class collClass, @Nullable IObjectSerializer elemSerializer)
		{
			this.collClass = collClass;
			this.elemSerializer = (elemSerializer != null) ? elemSerializer : DEFAULT;
		}

		@Override
		@NotNull
		public byte [] serialize(@Nullable Object o) throws IOException
		{
			// A null collection becomes an empty array, which deserializes to an empty collection.
			if (o == null)
				return EMPTY_BYTE_ARRAY;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			for (Iterator i = ((Collection) o).iterator(); i.hasNext();) {
				writeArray(baos, elemSerializer.serialize(i.next()));
			}
			return baos.toByteArray();
		}

		@Override
		@Nullable
		public Object deserialize(@NotNull byte [] b) throws IOException, ClassNotFoundException
		{
			Collection col;
			byte [] bloc;
			try {
				col = (Collection) collClass.newInstance();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
			// Elements are added in stored order, so the iteration order of collClass decides the
			// final order.
			for (int i = 0; i < b.length;) {
				bloc = readArray(b, i);
				i += bloc.length + 4;
				col.add(elemSerializer.deserialize(bloc));
			}
			return col;
		}
	}
}
