/*
 * Checks that the packaged agent jar replaces the method body of a class that is already loaded.
 * compile writes a one-method Hello into a temp folder. redefineRunsNewBody swaps it in this JVM.
 * swap runs AppServer in a child JVM, with the agent given at start-up or attached later, and
 * recompiles Hello between two reads of its output, expecting "one" and then "two".
 */
package jeus.hotswap;

import static org.junit.Assert.assertEquals;

import com.sun.tools.attach.VirtualMachine;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import javax.tools.ToolProvider;
import org.junit.Test;

// Runs after package, with the packaged jar loaded by -javaagent
public class HotSwapIT {

    static final String JAR = new File("target/jeus-hotswap.jar").getAbsolutePath();

    // Compiles class Hello, whose toString() returns text, into dir
    static File compile(File dir, String text) throws Exception {
        File src = new File(dir, "Hello.java");
        Files.writeString(src.toPath(), "public class Hello { public String toString() { return \"" + text + "\"; } }");
        // The compiler returns 0 on success, and the null streams fall back to the standard ones.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.getPath()));
        return new File(dir, "Hello.class");
    }

    @Test
    public void redefineRunsNewBody() throws Exception {
        File dir = Files.createTempDirectory("app").toFile();
        compile(dir, "one");
        Class<?> c = new URLClassLoader(new URL[] {dir.toURI().toURL()}).loadClass("Hello");
        // Compiling again overwrites Hello.class in the same folder, so these bytes carry the
        // "two" body while c still runs the "one" body.
        byte[] bytes = Files.readAllBytes(compile(dir, "two").toPath());
        JeusHotSwapAgent.redefineClasses(new ClassDefinition(c, bytes));
        // The same Class object c must now run the new toString.
        assertEquals("two", c.getDeclaredConstructor().newInstance().toString());
    }

    @Test
    public void standInSwapsWithAgentAtStartUp() throws Exception {
        swap(true);
    }

    @Test
    public void standInSwapsWithAgentAttached() throws Exception {
        swap(false);
    }

    // Starts the stand-in on a compiled Hello, recompiles it and presses Enter
    static void swap(boolean atStartUp) throws Exception {
        File dir = Files.createTempDirectory("app").toFile();
        compile(dir, "one");
        String java = System.getProperty("java.home") + "/bin/java";
        // The child runs AppServer in source-file mode with the jar on its class path, and gets
        // the folder and the class name as arguments.
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", JAR, "stubs/AppServer.java", dir.getPath(), "Hello");
        if (atStartUp) {
            // JVM options must come before the source file, so the agent flag goes right after the
            // java command.
            pb.command().add(1, "-javaagent:" + JAR);
        }
        Process p = pb.redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            BufferedReader out = p.inputReader();
            // Blocking on this line makes sure the child has loaded Hello before it is attached to
            // or recompiled.
            assertEquals("one", out.readLine());
            if (!atStartUp) {
                VirtualMachine.attach(String.valueOf(p.pid())).loadAgent(JAR);
            }
            compile(dir, "two");
            BufferedWriter in = p.outputWriter();
            // The newline ends the child's readLine, which makes it retransform the class and
            // print again.
            in.newLine();
            in.flush();
            assertEquals("two", out.readLine());
        } finally {
            p.destroy();
        }
    }
}
