// Stand-in for the application server that hosts the agent: it loads one class of an application
// through its ContextLoader, then retransforms that class through the agent for each line read.
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import jeus.hotswap.JeusHotSwapAgent;

public class AppServer {

    static class ContextLoader extends URLClassLoader {
        ContextLoader(URL classes) {
            super(new URL[] {classes});
        }
    }

    // Arguments: a classes folder and a class name
    public static void main(String[] args) throws Exception {
        Class<?> c = new ContextLoader(new File(args[0]).toURI().toURL()).loadClass(args[1]);
        System.out.println(c.getDeclaredConstructor().newInstance());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (in.readLine() != null) {
            JeusHotSwapAgent.retransformClasses(c);
            System.out.println(c.getDeclaredConstructor().newInstance());
        }
    }
}
