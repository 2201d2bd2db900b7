package harness;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the program as the phone does: MicroEmulator's headless emulator with the project's device
 * and JAD (emulator/), RMS in memory, and the MIDlet's classes loaded and rewritten by
 * MicroEmulator's MIDlet class loader from target/classes, so that resources load as on the phone.
 * The program's classes are reached through that loader by name; keys go through the display as
 * the emulator's keypad sends them. Start one phone per test class (surefire forks per class).
 */
public final class Phone {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	/** What the emulator reported, e.g. "MIDlet requests that the device handle the following URL: ..." */
	public static final List<String> messages = new CopyOnWriteArrayList<>();

	public final MIDlet midlet;

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
	}

	/** Starts the hub MIDlet, SellaNia.GloftGLMH. */
	public static Phone start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.ui.Message.addListener((level, title, text, error) -> messages.add(text));
		org.microemu.app.Headless.main(new String[] {"--device", "device/device.xml", "--propertiesjad",
				"emulator/GloftGLMH.jad", "--rms", "memory", "--appclasspath", "target/classes",
				"SellaNia.GloftGLMH"});
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	public Class<?> type(String name) throws ClassNotFoundException {
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	/** A field of an object, or a static field when owner is a class name. */
	public Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner instanceof String ? null : owner);
	}

	public int getInt(Object owner, String name) throws Exception {
		return ((Number) get(owner, name)).intValue();
	}

	public void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner instanceof String ? null : owner, value);
	}

	/** Calls a method of an object, or a static one when owner is a class name, by name and argument count. */
	public Object call(Object owner, String name, Object... args) throws Exception {
		for (Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(owner instanceof String ? null : owner, args);
				}
		throw new NoSuchMethodException(name);
	}

	private Field field(Object owner, String name) throws Exception {
		for (Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		throw new NoSuchFieldException(name);
	}

	public Displayable current() {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		return display == null ? null : display.getCurrent();
	}

	/** Presses and releases a key, holding it for the given time. */
	public void press(int keyCode, long holdMs) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(keyCode);
		Thread.sleep(holdMs);
		display.keyReleased(keyCode);
		Thread.sleep(100);
	}

	public void press(int keyCode) throws InterruptedException {
		press(keyCode, 150);
	}

	/** A condition the test waits for, checked every 50 ms. */
	public interface Condition {
		boolean holds() throws Exception;
	}

	public void await(String what, long timeoutMs, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** Waits until a static int field of a class holds the value. */
	public void awaitInt(String className, String fieldName, int value, long timeoutMs) throws Exception {
		await(className + "." + fieldName + " == " + value, timeoutMs, () -> getInt(className, fieldName) == value);
	}
}
