/*
 * Shows a small undecorated, always-on-top popup at a tray click point with four actions: open the
 * app, toggle pausing sync, check now, and exit. The dialog is built on the first show and reused
 * after that. Each show re-reads the pause state, keeps the popup inside the screen that contains
 * the point, and focuses the first entry. Arrow keys move focus through the entries with
 * wraparound, Enter clicks the focused entry, and Escape or losing window focus hides the popup.
 * All dialog work is queued onto the Swing event thread, and after close any later show does
 * nothing.
 */
package cn.norlator.student;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/** 托盘菜单窗口，由一组可用键盘聚焦和切换的按钮组成。 */
final class StudentTrayMenu implements AutoCloseable {
  private final Runnable open, check, exit;
  /**
   * Read on every show so the checkbox matches a pause state changed elsewhere; setPaused receives
   * the checkbox's state after the user toggles it.
   */
  private final BooleanSupplier paused;
  private final Consumer<Boolean> setPaused;
  /**
   * Menu entries in display order, which is also the arrow-key order; the separator is never added
   * here, so navigation skips it.
   */
  private final List<AbstractButton> items = new ArrayList<>();
  /**
   * Created lazily by the first show; menu, pause and closed are only touched on the event thread.
   */
  private JDialog menu;
  private JCheckBox pause;
  private boolean closed;

  StudentTrayMenu(Runnable open, BooleanSupplier paused,
                  Consumer<Boolean> setPaused, Runnable check, Runnable exit) {
    this.open = open; this.paused = paused; this.setPaused = setPaused;
    this.check = check; this.exit = exit;
  }

  /**
   * Tries the listed families in order and returns the first one at size 15 that can render every
   * character of the menu labels; if none can, it falls back to the plain dialog font.
   */
  static Font font() {
    for (String n : new String[]{"Microsoft YaHei UI", "Microsoft YaHei", "微软雅黑", "SimSun", Font.DIALOG}) {
      Font f = new Font(n, Font.PLAIN, 15);
      if (f.canDisplayUpTo("打开学业助手暂停同步立即检查彻底退出") == -1) return f;
    }
    return new Font(Font.DIALOG, Font.PLAIN, 15);
  }

  void show(int x, int y) {
    EventQueue.invokeLater(() -> {
      if (closed) return;
      if (menu == null) create();
      pause.setSelected(paused.getAsBoolean());
      menu.pack();
      // Keeps the dialog's own configuration unless a screen contains the click point; if several
      // screens do, the last one wins.
      var cfg = menu.getGraphicsConfiguration();
      for (var screen : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
        if (screen.getDefaultConfiguration().getBounds().contains(x, y))
          cfg = screen.getDefaultConfiguration();
      }
      var b = cfg.getBounds();
      var in = Toolkit.getDefaultToolkit().getScreenInsets(cfg);
      // Clamps the popup to the usable screen area: on a screen spanning 0 to 1920 with no right
      // inset and a menu 190 wide, x = 1900 becomes min(1900, 1730) = 1730, while a negative x is
      // raised to the left edge plus the inset.
      int mx = Math.max(b.x + in.left, Math.min(x, b.x + b.width - in.right - menu.getWidth()));
      int my = Math.max(b.y + in.top, Math.min(y, b.y + b.height - in.bottom - menu.getHeight()));
      menu.setLocation(mx, my);
      menu.setVisible(true);
      menu.toFront();
      // create always fills items, so the first entry exists here.
      items.getFirst().requestFocusInWindow();
    });
  }

  private void create() {
    menu = new JDialog((Frame) null, "学业助手托盘菜单");
    menu.setUndecorated(true);
    menu.setAlwaysOnTop(true);
    menu.setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
    var root = new JPanel();
    root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
    root.setBackground(Color.WHITE);
    root.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(new Color(0xa0, 0xaa, 0xb9)),
        BorderFactory.createEmptyBorder(4, 4, 4, 4)));

    root.add(item(new JButton("打开学业助手"), open));
    pause = new JCheckBox("暂停同步");
    root.add(item(pause, () -> setPaused.accept(pause.isSelected())));
    root.add(item(new JButton("立即检查"), check));
    root.add(new JSeparator());
    root.add(item(new JButton("彻底退出"), exit));

    menu.setContentPane(root);
    // Clicking outside the popup takes focus away from it and hides it.
    menu.addWindowFocusListener(new WindowAdapter() {
      @Override public void windowLostFocus(WindowEvent e) { menu.setVisible(false); }
    });
    bind("ESCAPE", () -> menu.setVisible(false));
    bind("DOWN", () -> moveFocus(1));
    bind("UP", () -> moveFocus(-1));
    bind("ENTER", () -> {
      var owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      // Only entries of this menu are clicked, so Enter does nothing when focus is elsewhere.
      if (owner instanceof AbstractButton button && items.contains(button)) button.doClick();
    });
  }

  private AbstractButton item(AbstractButton button, Runnable action) {
    button.setFont(font());
    button.setHorizontalAlignment(SwingConstants.LEFT);
    button.setBackground(Color.WHITE);
    button.setForeground(Color.BLACK);
    // With the content area unfilled but the button opaque, the background paints as a flat
    // colour, and that colour is what the focus highlight below changes.
    button.setContentAreaFilled(false);
    button.setOpaque(true);
    button.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
    button.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    // Equal minimum, preferred and maximum sizes stop BoxLayout from stretching entries to
    // different widths.
    var size = new Dimension(180, 34);
    button.setMinimumSize(size);
    button.setPreferredSize(size);
    button.setMaximumSize(size);
    button.addFocusListener(new FocusAdapter() {
      @Override public void focusGained(FocusEvent e) {
        button.setBackground(new Color(219, 234, 251));
      }
      @Override public void focusLost(FocusEvent e) {
        button.setBackground(Color.WHITE);
      }
    });
    // The popup hides before the action runs; for the checkbox, doClick has already toggled the
    // selection, so the pause callback sees the new state.
    button.addActionListener(e -> { menu.setVisible(false); action.run(); });
    items.add(button);
    return button;
  }

  private void moveFocus(int delta) {
    var focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    int current = items.indexOf(focused);
    // floorMod wraps around: with four entries, Down from index 3 gives 0 and Up from 0 gives 3;
    // with focus on no entry (index -1), Down lands on 0 and Up on 2.
    items.get(Math.floorMod(current + delta, items.size())).requestFocusInWindow();
  }

  private void bind(String accelerator, Runnable action) {
    // WHEN_IN_FOCUSED_WINDOW makes the key work whichever entry has focus, and the key name
    // doubles as the action-map key.
    menu.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke(accelerator), accelerator);
    menu.getRootPane().getActionMap().put(accelerator, new AbstractAction() {
      @Override public void actionPerformed(ActionEvent event) { action.run(); }
    });
  }

  @Override public void close() {
    // Queued like show, so shows requested earlier still run in order, and any later show sees
    // closed and returns.
    EventQueue.invokeLater(() -> {
      closed = true;
      if (menu != null) menu.dispose();
    });
  }
}
