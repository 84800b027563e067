/*
 * Builds the Proxy menu: toggle items for recording, SSL proxying, throttling and breakpoints,
 * then settings dialogs, proxy tools, per-platform system proxy check boxes and external proxy,
 * DNS and remote control items. Each toggle item pairs an action listener that flips the state
 * with a listener on the object that owns that state, which rewrites the item's label or tick.
 * Because of this pairing, the menu follows changes made anywhere else. The external proxy,
 * external DNS and remote control check boxes use models whose isSelected reads the configuration
 * on each call instead of storing a flag.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.config.RemoteControlConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.ThrottleSettingsPanel;
import com.xk72.charles.gui.actions.CharlesShowDialogAction;
import com.xk72.charles.gui.tools.CharlesGUITool;
import com.xk72.charles.gui.tools.ToolCheckBoxMenuItem;
import com.xk72.charles.gui.tools.breakpoints.IBreakpointsTool;
import com.xk72.charles.tools.spi.lib.CharlesTool;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

public class ProxyMenu extends JMenu {

  public ProxyMenu(String s, CharlesFrame frame) {
    super(s);
    
    CharlesContext context = CharlesContext.getInstance();
    JMenuItem recordingMenuItem = new JMenuItem("Start Recording");
    // Starts disabled; after this, its state is driven by the frame property listener and the
    // proxy listener attached below, which both receive this item.
    recordingMenuItem.setEnabled(false);
    recordingMenuItem.setMnemonic('r');
    // getMenuShortcutKeyMaskEx picks the platform's menu modifier, so this is Ctrl+R on Windows
    // and Linux and Cmd+R on macOS.
    recordingMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
    recordingMenuItem.addActionListener(new RecordingToggleListener(frame));
    frame.addPropertyChangeListener(new RecordingMenuItemUpdater(recordingMenuItem));
    CharlesContext.getInstance().getProxyManager().addProxyListener(new RecordingMenuItemProxyListener(recordingMenuItem, frame));
    add(recordingMenuItem);

    ProxyConfiguration proxyConfiguration = context.getConfiguration().getProxyConfiguration();
    // The starting label comes from the current decryptSSL value, e.g. true gives "Stop SSL
    // Proxying". Later changes reach the item only through the "decryptSSL" listener registered
    // below.
    JMenuItem sslMenuItem = new JMenuItem(proxyConfiguration.isDecryptSSL() ? "Stop SSL Proxying" : "Start SSL Proxying");
    sslMenuItem.setMnemonic('p');
    sslMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
    sslMenuItem.addActionListener(new SslProxyingToggleListener(proxyConfiguration, context));
    proxyConfiguration.addPropertyChangeListener("decryptSSL", new SslMenuItemTextUpdater(sslMenuItem));
    add(sslMenuItem);

    // Same scheme as SSL: the label comes from the current throttling flag, and the "throttling"
    // property listener keeps it current afterwards.
    JMenuItem throttlingMenuItem = new JMenuItem(context.getProxyManager().isThrottling() ? "Stop Throttling" : "Start Throttling");
    throttlingMenuItem.setMnemonic('t');
    throttlingMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
    throttlingMenuItem.addActionListener(new ThrottleToggleListener(context));
    context.getProxyManager().addPropertyChangeListener("throttling", new ThrottlingMenuItemTextUpdater(throttlingMenuItem));
    add(throttlingMenuItem);

    // The breakpoints tool must be registered, because its result is dereferenced at once with no
    // null check.
    IBreakpointsTool breakpointsTool = context.getTool(IBreakpointsTool.class);
    boolean breakpointsEnabled = breakpointsTool.isActive();
    JMenuItem breakpointsMenuItem = new JMenuItem(breakpointsEnabled ? "Disable Breakpoints" : "Enable Breakpoints");
    breakpointsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
    breakpointsMenuItem.addActionListener(new BreakpointsToggleListener(breakpointsTool));
    // The label follows the tool's own state through its tool listener, so enabling breakpoints
    // elsewhere also updates this item.
    breakpointsTool.addToolListener(new BreakpointsMenuItemTextUpdater(breakpointsMenuItem));
    add(breakpointsMenuItem);

    addSeparator();

    add(frame.recordingSettingsAction);
    // add(Action) returns the JMenuItem it creates, which lets the accelerator be set inline.
    // Shift+L keeps it apart from the plain L used by the SSL toggle.
    add(frame.sslSettingsAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));

    // createDialog builds a new SettingsDialog with a fresh ThrottleSettingsPanel each time the
    // action needs a dialog. Shift+T mirrors the plain T of the throttling toggle.
    add(
      new CharlesShowDialogAction("Throttle Settings\u2026") {
        @Override
        public Window createDialog(ActionEvent actionEvent) {
          return new SettingsDialog(frame, "Throttle Settings", new ThrottleSettingsPanel());
        }
      }
    ).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));

    // Proxy tools are placed after the settings actions and before the system proxy section, and
    // they may add their own separators.
    addProxyTools(context);

    addSeparator();

    // Each system proxy item is added only when its manager reports that it is available, so the
    // section can be empty.
    if (com.xk72.charles.windows.WindowsProxyManager.isAvailable()) {
      JCheckBoxMenuItem windowsProxyMenuItem = new JCheckBoxMenuItem("Windows Proxy");
      windowsProxyMenuItem.setSelected(com.xk72.charles.windows.WindowsProxyManager.isEnabled());
      windowsProxyMenuItem.setMnemonic('w');
      windowsProxyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
      WindowsProxyToggleListener windowsProxyMenuListener = new WindowsProxyToggleListener();
      // The same listener instance is handed to ProxyEnabledSynchronizer below, so that it can
      // detach exactly this listener while syncing the tick.
      windowsProxyMenuItem.addItemListener(windowsProxyMenuListener);
      com.xk72.charles.windows.WindowsProxyManager.addPropertyChangeListener(new ProxyEnabledSynchronizer(windowsProxyMenuItem, windowsProxyMenuListener));
      add(windowsProxyMenuItem);
    }
    if (com.xk72.charles.macos.MacProxyManager.isSupported()) {
      JCheckBoxMenuItem macosProxyMenuItem = new JCheckBoxMenuItem("macOS Proxy");
      macosProxyMenuItem.setSelected(com.xk72.charles.macos.MacProxyManager.getInstance().isProxyEnabled());
      macosProxyMenuItem.setMnemonic('m');
      macosProxyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
      MacosProxyToggleListener macosProxyMenuListener = new MacosProxyToggleListener();
      macosProxyMenuItem.addItemListener(macosProxyMenuListener);
      com.xk72.charles.macos.MacProxyManager.getInstance().addPropertyChangeListener(new ProxyEnabledSynchronizer(macosProxyMenuItem, macosProxyMenuListener));
      add(macosProxyMenuItem);
    }
    // The Firefox item appears only when a Firefox profile is found.
    if (com.xk72.charles.FirefoxProxyManager.hasProfile()) {
      JCheckBoxMenuItem firefoxProxyMenu = new JCheckBoxMenuItem("Mozilla Firefox Proxy");
      firefoxProxyMenu.setSelected(com.xk72.charles.FirefoxProxyManager.isProxyEnabled());
      firefoxProxyMenu.setMnemonic('f');
      firefoxProxyMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
      FirefoxProxyToggleListener firefoxProxyMenuListener = new FirefoxProxyToggleListener();
      firefoxProxyMenu.addItemListener(firefoxProxyMenuListener);
      com.xk72.charles.FirefoxProxyManager.addPropertyChangeListener(new ProxyEnabledSynchronizer(firefoxProxyMenu, firefoxProxyMenuListener));
      add(firefoxProxyMenu);
    }

    addSeparator();

    add(frame.proxySettingsAction);

    add(frame.dnsSettingsAction);

    add(frame.accessControlSettingsAction);
    
    // Building the item from the action supplies its text and click handling. Replacing the model
    // afterwards makes the tick come from ExternalProxyModel instead of from user clicks.
    JCheckBoxMenuItem externalProxyMenuItem = new JCheckBoxMenuItem(frame.externalProxySettingsAction);
    externalProxyMenuItem.setModel(new ExternalProxyModel(this, context));
    add(externalProxyMenuItem);

    JCheckBoxMenuItem externalDnsResolverProxyMenuItem = new JCheckBoxMenuItem(frame.externalDnsResolverSettingsAction);
    // An anonymous model reads the external DNS resolver's enabled flag on every isSelected call,
    // so the tick needs no listener.
    externalDnsResolverProxyMenuItem.setModel(new JToggleButton.ToggleButtonModel() {
      @Override
      public boolean isSelected() {
        return context.getConfiguration().getExternalDNSResolverConfiguration().isEnabled();
      }
    });
    add(externalDnsResolverProxyMenuItem);

    JCheckBoxMenuItem remoteControl = new JCheckBoxMenuItem(frame.remoteControlSettingsAction);
    // The tick reflects the remote control configuration, read whenever Swing asks for it.
    remoteControl.setModel(new RemoteControlModel(this, context));
    add(remoteControl);
  }

  /**
   * Walks the context's proxy tool list in order. A null entry becomes a separator. The
   * breakpoints tool becomes a plain item for its pause/play action with its accelerator, followed
   * by a separator. Any other CharlesGUITool becomes a ToolCheckBoxMenuItem, and tools of other
   * types get no item.
   */
  private void addProxyTools(CharlesContext context) {
    for (CharlesTool charlesTool : context.getProxyTools()) {
      if (charlesTool == null) {
        addSeparator();
        continue;
      }
      if (charlesTool instanceof IBreakpointsTool) {
        JMenuItem pausePlayButton = new JMenuItem(((IBreakpointsTool) charlesTool).getAction());
        pausePlayButton.setAccelerator(((IBreakpointsTool) charlesTool).getAccelerator());
        add(pausePlayButton);
        addSeparator();
        continue;
      }
      if (charlesTool instanceof CharlesGUITool) {
        add(new ToolCheckBoxMenuItem(((CharlesGUITool) charlesTool), true));
      }
    }
  }

  /**
   * Static, so any caller can report inactive proxy servers through the context's error handler
   * without holding a menu.
   */
  public static void showInactiveProxyError() {
    CharlesContext.getInstance().error("One or more of the required proxy servers are not currently active. Please check the Proxy Settings.");
  }

  /**
   * The External Proxy item's check mark: whether the settings name an external proxy.
   */
  static final class ExternalProxyModel extends JToggleButton.ToggleButtonModel {

    private final CharlesContext context;

    ExternalProxyModel(ProxyMenu menu, CharlesContext context) {
      this.context = context;
    }

    @Override
    public boolean isSelected() {
      // Evaluated on each call, so the tick follows the settings immediately. Any non-null host
      // counts as an external proxy.
      return context.getConfiguration().getProxyConfiguration().getExternalProxyHost() != null;
    }
  }

  /**
   * The Remote Control item's check mark: whether remote control is on in the settings.
   */
  static final class RemoteControlModel extends JToggleButton.ToggleButtonModel {

    private final CharlesContext context;

    RemoteControlModel(ProxyMenu menu, CharlesContext context) {
      this.context = context;
    }

    @Override
    public boolean isSelected() {
      // Looks up the RemoteControlConfiguration among the tool configurations on each call.
      return context.getConfiguration().getToolConfiguration(RemoteControlConfiguration.class).isEnabled();
    }
  }
}
