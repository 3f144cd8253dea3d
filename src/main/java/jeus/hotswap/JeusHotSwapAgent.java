/*
 * Keeps the JVM's Instrumentation in a static field so other code can retransform or redefine
 * loaded classes. JeusClassFileTransformer is registered to supply class bytes during those calls.
 */
package jeus.hotswap;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;

public class JeusHotSwapAgent {
    
    private static Instrumentation jvmInstrumentation;
    
    public static void premain(String agentArgs, Instrumentation inst) {
        jvmInstrumentation = inst;
        // The transformer is registered as retransform-capable only when the JVM supports
        // retransformation.
        jvmInstrumentation.addTransformer(new JeusClassFileTransformer(), jvmInstrumentation.isRetransformClassesSupported());
    }

    public static void agentmain(String agentArgs, Instrumentation inst) {
        // Dynamic attach takes the same setup path as startup.
        premain(agentArgs, inst);
    }
    
    public static Instrumentation getJvmInstrumentation() {
        return jvmInstrumentation;
    }

    /**
     * Needs premain or agentmain to have run first, otherwise jvmInstrumentation is null.
     */
    public static void retransformClasses(Class<?>... classes) throws UnmodifiableClassException {
        jvmInstrumentation.retransformClasses(classes);
    }

    public static void redefineClasses(ClassDefinition... definitions) throws ClassNotFoundException,
            UnmodifiableClassException {
        jvmInstrumentation.redefineClasses(definitions);
    }

}
