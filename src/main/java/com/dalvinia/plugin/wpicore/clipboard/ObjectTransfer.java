package com.dalvinia.plugin.wpicore.clipboard;

import com.dalvinia.repository.storage.SimpleFileItemStorage;
import com.webperfcenter.util.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Transfers arbitrary Java objects using SWT clipboard APIs.
 * <p>Each {@code ObjectTransfer} instance supports a single type of transferable
 * object, uniquely named by the registered transfer type name. Objects are serialized
 * using Java.io serialization APIs, wrapped with a small header block and then
 * transferred using SWT Raw byte transfer (no encoding happens to the byte data). They are read
 * back through {@link SimpleFileItemStorage#ITEM_FILTER}: what is copied are repository items and
 * their parts, and an object of another class on the clipboard pastes as nothing.</p>
 * <p>To aid efficiency within a single process, a reference to the original copy
 * location is also transmitted, allowing {@link #nativeToJava} to return the original
 * object if pasted within the same process.</p>
 * Note that {@code ObjectTransfer} will work even if the source object does not
 * implement {@link Serializable} as long as the transfer is performed during
 * the same run of the JVM and as long as no other object has been copied since.
 */
public class ObjectTransfer extends ByteArrayTransfer {

    private ObjectTransfer (String name) {
        if (name == null)
            throw new NullPointerException("name");
        _type_name = name;
        _type_id = registerType(name);
    }

    public ObjectTransfer (Class<? extends Serializable> ct) {
        this(TRANSFER_TYPE_NAME+"/"+ct.getName());
    }

    @Override
    protected int[] getTypeIds() {
        return new int[]{_type_id};
    }

    @Override
    protected String[] getTypeNames() {
        return new String[]{_type_name};
    }

    @Override
    protected void javaToNative (Object object, TransferData transferData) {
        final int magic = updateMagicIndex(object);
        final ByteArrayOutputStream bts = new ByteArrayOutputStream(256);
        /* First try to actually serialize the object. There's an added wrinkle here: In order to
         * support DND and clipboard objects that fail serialization APIs but will still be
         * viable in the same run-time instance, we attempt to serialize.  If serialization
         * fails, only the header identifying the object is sent, relying on the same
         * JVM for that object to continue existing. */
        Object attempt_serialize = null;
        // Check quickly if the object is really serializable
        if (object instanceof Serializable)
            attempt_serialize = object;
        boolean success = false;
        do {
            try {
                final ObjectOutputStream oos = new ObjectOutputStream(bts);
                oos.useProtocolVersion(ObjectOutputStream.PROTOCOL_VERSION_2);
                oos.writeInt(magic);
                oos.writeInt(System.identityHashCode(object));
                oos.writeObject(attempt_serialize);
                oos.close();
                success = true;
            } catch (NotSerializableException nse) {
                attempt_serialize = null;
                bts.reset();
            } catch (IOException ex) {
                final SWTException swtex = new SWTException(SWT.ERROR_IO, ex.getMessage());
                swtex.initCause(ex);
                throw swtex;
            }
        } while (!success);
        // Now do the real work and transport the data to the receiver
        super.javaToNative(bts.toByteArray(), transferData);
    }

    @Override
    protected Object nativeToJava (TransferData transferData) {
        Object result = super.nativeToJava(transferData);
        if (result == null)
            return result;
        // Using the header data and the last_copy, determine if we got back the last local copy made
        try {
            final ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream((byte[])result));
            oin.setObjectInputFilter(SimpleFileItemStorage.ITEM_FILTER);
            synchronized (this) {
                if (oin.readInt() == _magic_index & oin.readInt() == System.identityHashCode(_last_copy))
                    return _last_copy;
            }
            // Old data, do real deserialization
            result = oin.readObject();
            oin.close();
        } catch (Exception ex) {
            Debug.log.out("ObjectTransfer.nativeToJava - error deserializing clipboard object", ex);
            result = null;
        }
        return result;
    }

    private synchronized int updateMagicIndex (Object obj) {
        // Overflow will be handled properly since we're just comparing values for equality
        if (_last_copy != obj) {
            _magic_index++;
            _last_copy = obj;
        }
        return _magic_index;
    }

    private int _magic_index = Float.floatToIntBits((float)Math.random());

    private Object _last_copy = null;

    private static final String TRANSFER_TYPE_NAME = "java-object-transfer-format-v1";

    private final String _type_name;

    private final int _type_id;

    /**
     * Fetch an instance of the object transfer object to look for objects of type {@code Serializable}
     * @return The {@code ObjectTransfer} instance.
     */
    @Deprecated
    public static synchronized ObjectTransfer getInstance () {
        if (INSTANCE == null) {
            INSTANCE = new ObjectTransfer(TRANSFER_TYPE_NAME);
        }
        return INSTANCE;
    }

    private static ObjectTransfer INSTANCE = null;

}
