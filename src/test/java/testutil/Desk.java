package testutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import utils.dvCore;
import utils.prefs;

/**
 * Test helpers for the desktop program: a data folder made for a test, and a watcher that answers the
 * modal message boxes the code opens, so that a test never waits on a person.
 */
public final class Desk {

	/** The messages of the option panes that were answered, in order. */
	public static final List<String> messages = Collections.synchronizedList(new ArrayList<>());
	private static final ConcurrentLinkedQueue<Object> answers = new ConcurrentLinkedQueue<>();
	private static javax.swing.Timer watcher;

	private Desk() {}

	/** A fresh data folder with the shipped system/ files, made dvCore's codebase, and a logger; returns its path ending in '/'. */
	public static String codebase() throws Exception {
		File base = Files.createTempDirectory("dv").toFile();
		File sys = new File(base, "system");
		sys.mkdirs();
		File[] shipped = new File("dist/system").listFiles();
		if (shipped != null)
			for (File f : shipped)
				Files.copy(f.toPath(), new File(sys, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		dvCore.codebase = base.getPath() + "/";
		dvCore.logger = java.util.logging.Logger.getLogger("test");	// each start sets one up
		return dvCore.codebase;
	}

	/**
	 * Starts answering modal option panes: each is given the next queued answer (an Integer such as
	 * JOptionPane.YES_OPTION, or a String for an input box), or closed when none is queued.
	 */
	public static synchronized void answerDialogs(Object... queued) {
		Collections.addAll(answers, queued);
		if (watcher != null) return;
		watcher = new javax.swing.Timer(150, e -> {
			for (Window w : Window.getWindows()) {
				if (!(w instanceof JDialog) || !w.isShowing() || !((JDialog) w).isModal()) continue;
				JOptionPane pane = find(w, JOptionPane.class);
				if (pane == null) continue;
				messages.add(String.valueOf(pane.getMessage()));
				Object a = answers.poll();
				if (a instanceof String && pane.getWantsInput()) {
					pane.setInputValue(a);
					pane.setValue(JOptionPane.OK_OPTION);
				} else if (a != null) {
					pane.setValue(a);
				} else {
					w.dispose();
				}
			}
		});
		watcher.start();
	}

	/** The first component of a type under a container, depth first, or null. */
	public static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) return type.cast(c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				T t = find(k, type);
				if (t != null) return t;
			}
		return null;
	}

	/** The button under a container whose text is the given one, or null. */
	public static AbstractButton button(Component c, String text) {
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				AbstractButton b = button(k, text);
				if (b != null) return b;
			}
		return null;
	}

	/** Runs a task on the event thread and waits for it. */
	public static void onEdt(Runnable r) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) r.run();
		else SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Run around every test class (named in src/test/resources/META-INF/services): puts the static fields of
	 * dvCore and prefs (data folder, user level, licence state, preferences) back as the class found them.
	 */
	public static class Statics implements BeforeAllCallback, AfterAllCallback {
		@Override
		public void beforeAll(ExtensionContext c) throws Exception {
			Map<Field, Object> kept = new HashMap<>();
			for (Class<?> k : new Class<?>[] {dvCore.class, prefs.class})
				for (Field f : k.getDeclaredFields())
					if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
						f.setAccessible(true);
						kept.put(f, f.get(null) instanceof int[] ? ((int[]) f.get(null)).clone() : f.get(null));
					}
			c.getStore(ExtensionContext.Namespace.GLOBAL).put(Statics.class, kept);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void afterAll(ExtensionContext c) throws Exception {
			for (Map.Entry<Field, Object> e : ((Map<Field, Object>) c.getStore(ExtensionContext.Namespace.GLOBAL).get(Statics.class)).entrySet())
				e.getKey().set(null, e.getValue() instanceof int[] ? ((int[]) e.getValue()).clone() : e.getValue());
		}
	}
}
