/*
 * Loading the class runs its static block, which builds one instance with an empty constructor.
 */
package app.racing;

public final class Bootstrap {

    Bootstrap() {
    }

    static {
        new Bootstrap();
    }
}
