package com.lanbera.quest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Button;
import java.awt.FileDialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: answers the option dialogs the panels show (by a text they contain) and records
 * their texts, so a job can run through the panels unattended.
 */
class GuiDriver {
  static {
    // The AWT-drawn file dialog can be driven by a test (its buttons are AWT components); the
    // GTK one cannot.
    System.setProperty("sun.awt.disableGtkFileDialogs", "true");
  }

  private final List<String[]> rules = new ArrayList<String[]>();
  final List<String> seen = new ArrayList<String>();
  private final List<Window> handled = new ArrayList<Window>();
  private volatile boolean running = true;
  private final Thread thread;

  GuiDriver() {
    thread = new Thread() {
      public void run() {
        while (running) {
          poll();
          try {
            Thread.sleep(40);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    };
    thread.setDaemon(true);
    thread.start();
  }

  /** Dialogs whose text contains the fragment get the value: JOptionPane.YES_OPTION, NO_OPTION … */
  synchronized GuiDriver answer(String fragment, int value) {
    rules.add(new String[] { fragment, String.valueOf(value) });
    return this;
  }

  synchronized boolean saw(String fragment) {
    for (String s : seen)
      if (s.contains(fragment))
        return true;
    return false;
  }

  void stop() {
    running = false;
  }

  private synchronized void poll() {
    for (Window w : Window.getWindows()) {
      if (!(w instanceof JDialog) || !settled(w) || handled.contains(w))
        continue;
      final JOptionPane pane = find(w, JOptionPane.class);
      // Dialogs holding a panel (Deployment Manager) are driven by the test itself.
      if (pane == null || pane.getMessage() instanceof Component)
        continue;
      String text = text(pane.getMessage());
      Integer value = null;
      for (String[] r : rules)
        if (text.contains(r[0])) {
          value = Integer.valueOf(r[1]);
          break;
        }
      // Plain notices are acknowledged; unexpected questions are answered "No".
      if (value == null)
        value = Integer.valueOf(pane.getOptionType() == JOptionPane.DEFAULT_OPTION
            ? JOptionPane.OK_OPTION : JOptionPane.NO_OPTION);
      seen.add(text);
      handled.add(w);
      final Integer v = value;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          pane.setValue(v);
        }
      });
    }
  }

  /**
   * A modal dialog shown from another thread may be answered only once that thread waits in the
   * dialog's loop: hidden earlier, the dialog leaves its thread blocked for good (java.awt.Dialog
   * sets secondaryLoop only after showing the window).
   */
  static boolean settled(Window w) {
    if (!w.isShowing())
      return false;
    if (!(w instanceof Dialog) || !((Dialog) w).isModal())
      return true;
    try {
      Field loop = Dialog.class.getDeclaredField("secondaryLoop");
      loop.setAccessible(true); // surefire opens java.awt to the tests
      return loop.get(w) != null;
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static String text(Object message) {
    if (message instanceof Object[]) {
      StringBuffer b = new StringBuffer();
      for (Object o : (Object[]) message)
        b.append(text(o)).append('\n');
      return b.toString();
    }
    return String.valueOf(message);
  }

  static <T> T find(Component c, Class<T> type) {
    if (type.isInstance(c))
      return type.cast(c);
    if (c instanceof Container)
      for (Component child : ((Container) c).getComponents()) {
        T t = find(child, type);
        if (t != null)
          return t;
      }
    return null;
  }

  /** Waits for a showing dialog with the given title. */
  static JDialog waitDialog(String title, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && settled(w) && title.equals(((JDialog) w).getTitle()))
          return (JDialog) w;
      Thread.sleep(40);
    }
    throw new AssertionError("no dialog " + title);
  }

  static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  static void later(Runnable r) {
    SwingUtilities.invokeLater(r);
  }

  static void write(File f, String text) throws Exception {
    f.getParentFile().mkdirs();
    PrintStream ps = new PrintStream(new FileOutputStream(f));
    ps.print(text);
    ps.close();
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
  }

  static IndexProfile load(File qip) throws Exception {
    IndexProfile p = new IndexProfile();
    FileInputStream in = new FileInputStream(qip);
    p.load(in);
    in.close();
    return p;
  }

  /** Waits for the AWT-drawn file dialog, names the file and presses its OK button. */
  static void answerFileDialog(File dir, String name) throws Exception {
    FileDialog fd = null;
    for (int i = 0; i < 250 && fd == null; i++) {
      for (Window w : Window.getWindows())
        if (w instanceof FileDialog && settled(w))
          fd = (FileDialog) w;
      Thread.sleep(40);
    }
    if (fd == null)
      throw new AssertionError("no file dialog");
    Thread.sleep(300);
    fd.setDirectory(dir.getPath());
    fd.setFile(name);
    Button ok = find(fd, Button.class); // Open/Save comes first in the dialog's button row
    if (ok == null)
      throw new AssertionError("file dialog without buttons (GTK dialog?)");
    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
        new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getLabel()));
    for (int i = 0; i < 250 && fd.isShowing(); i++)
      Thread.sleep(40);
    // Lets the handler that opened the dialog finish on the event thread.
    onEdt(new Runnable() {
      public void run() {
      }
    });
  }

  static void disposeAll() {
    for (Window w : Window.getWindows())
      w.dispose();
  }
}
