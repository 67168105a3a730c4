/*
 * Stand-in for the database VM's runtime oracle.aurora.vm.OracleRuntime, which can't be had
 * here. methodRuntimeType tells how the VM runs a method; 4 is natively compiled code. This VM
 * compiles nothing natively, so every method and constructor runs as bytecode.
 */
package oracle.aurora.vm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class OracleRuntime {

    /** Runtime type of a method that runs as bytecode. */
    private static final int INTERPRETED = 1;

    private OracleRuntime() {
    }

    public static int methodRuntimeType(Method method) {
        return INTERPRETED;
    }

    public static int methodRuntimeType(Constructor constructor) {
        return INTERPRETED;
    }
}
