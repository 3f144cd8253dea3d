/*
 * Tests which transformer calls return the class file found through the loader's URLs and which
 * return the given buffer. The file holds 16 MiB of random bytes (1 << 24), so only a full read
 * matches it.
 */
package jeus.hotswap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Random;
import java.util.stream.Stream;
import org.junit.Test;

public class JeusClassFileTransformerTest {

    static class MyContextLoader extends URLClassLoader {
        MyContextLoader(URL[] urls) {
            super(urls);
        }
    }

    static class MyArchiveArrayClassLoader extends URLClassLoader {
        MyArchiveArrayClassLoader(URL[] urls) {
            super(urls);
        }
    }

    @Test
    public void loadersGetGivenOrResourceBytes() throws Exception {
        File dir = Files.createTempDirectory("classes").toFile();
        byte[] onDisk = new byte[1 << 24];
        new Random().nextBytes(onDisk);
        byte[] given = {9};
        new File(dir, "a").mkdir();
        Files.write(new File(dir, "a/B.class").toPath(), onDisk);
        URL[] urls = {dir.toURI().toURL()};
        JeusClassFileTransformer t = new JeusClassFileTransformer();

        // With no class being redefined, with a null loader, or with a plain URLClassLoader, the
        // given buffer must come back unchanged.
        assertArrayEquals(given, t.transform(new MyContextLoader(urls), "a/B", null, null, given));
        assertArrayEquals(given, t.transform(null, "a/B", Object.class, null, given));
        assertArrayEquals(given, t.transform(new URLClassLoader(urls), "a/B", Object.class, null, given));
        // The two loaders read at once
        Stream.of(new MyContextLoader(urls), new MyArchiveArrayClassLoader(urls)).parallel().forEach(loader -> {
            // For these two loader types, while a class is being redefined, the bytes must instead
            // be read from a/B.class under the URL.
            assertArrayEquals(onDisk, t.transform(loader, "a/B", Object.class, null, given));
            // A class with no file under the URL must give null, which a transformer returns to
            // mean no change.
            assertNull(t.transform(loader, "a/Missing", Object.class, null, given));
        });
    }
}
