/*
 * Supplies class bytes when an already loaded class is redefined or retransformed. For loaders
 * whose class name ends in ContextLoader or ArchiveArrayClassLoader, it rereads the class file
 * from that loader's resources, so the class takes the file's current contents. All other cases
 * keep the bytes the JVM passed in.
 */
package jeus.hotswap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.net.URL;
import java.security.ProtectionDomain;

public class JeusClassFileTransformer implements ClassFileTransformer {

    @Override
    public byte[] transform(final ClassLoader loader, String className, final Class<?> classBeingRedefined, final ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        byte[] result = null;

        // A null class means a first load rather than a redefinition, so the JVM's bytes are
        // returned as given.
        if (classBeingRedefined == null) {
            return classfileBuffer;
        }
        // A null loader is the bootstrap loader, whose classes are left as they are.
        if (loader == null) {
            return classfileBuffer;
        }

        String loaderName = loader.getClass().getName();
        // Application class loaders get the current class file from their resources
        if (loaderName.endsWith("ContextLoader") || loaderName.endsWith("ArchiveArrayClassLoader")) {
            try {
                // A failed read or missing resource yields null, which tells the JVM to keep the
                // class bytes it already has.
                result = readClassBytes(loader, className);
            } catch (IOException e) {
                // null result leaves the class unchanged
            }
        } else {
            result = classfileBuffer;
        }
        
        return result;
        
    }

    private byte[] readClassBytes(ClassLoader loader, String className) throws IOException {
        
        // For example a.b.C becomes a/b/C.class; a name that already uses slashes is unchanged.
        String resourceName = className.replace(".", "/") + ".class";
        
        InputStream in = null;
        ByteArrayOutputStream bos = null;
        byte[] bytes = null;
        
        try {
            URL url = loader.getResource(resourceName);
            
            if (url != null) {
                String path = url.getPath();
                // Only a URL whose path ends in .class is opened; otherwise bytes stays null.
                if (path.endsWith(".class")) {
                    in = url.openStream();
                }
            }
            
            if (in != null) {
                bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int nRead;
                // read returns -1 at end of stream, ending the loop; a zero-length read writes
                // nothing.
                while ((nRead = in.read(buf)) >= 0) {
                    if (nRead > 0) {
                        bos.write(buf, 0, nRead);
                    }
                }
                bos.flush();
                bytes = bos.toByteArray();
            }
        } finally {
            // Both streams are closed even when reading throws, and close failures are swallowed
            // so they do not replace the read's exception.
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                    // ignore close failure
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // ignore close failure
                }
            }
        }
        return bytes;
    }
}
