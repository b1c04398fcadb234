/*
 * Stand-in for the web browser that hosts the applet: a window holding it at its page size
 * (parameters width and height, 640 x 480 without them), its AppletStub with the page's
 * parameters given on the command line as name=value, and the code base, the folder the build
 * writes the data pack and sounds to (parameter codebase, target/codebase/ without it). Then
 * init and start, as a browser does; the JavaScript bridge is the JSObject stand-in.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BrowserHost implements AppletStub, AppletContext {
    final Map<String, String> parameters = new HashMap<>();
    final Applet applet;
    final URL codeBase;
    Frame frame;

    BrowserHost(Applet applet, String[] args) throws MalformedURLException {
        for (String arg : args) {
            int eq = arg.indexOf('=');
            parameters.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        this.applet = applet;
        codeBase = new File(parameters.getOrDefault("codebase", "target/codebase")).toURI().toURL();
        applet.setStub(this);
    }

    /** Opens the page: the applet in a window at its size, then init and start. */
    static BrowserHost open(Applet applet, String[] args) throws MalformedURLException {
        BrowserHost host = new BrowserHost(applet, args);
        host.frame = new Frame("Applet");
        host.frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                System.exit(0);
            }
        });
        host.frame.add(applet);
        applet.setPreferredSize(new Dimension(Integer.parseInt(host.parameters.getOrDefault("width", "640")),
                Integer.parseInt(host.parameters.getOrDefault("height", "480"))));
        host.frame.pack();
        host.frame.setVisible(true);
        applet.init();
        applet.start();
        return host;
    }

    public static void main(String[] args) throws Exception {
        open(new Main(), args);
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setSize(width, height);
    }

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
        System.out.println("showDocument: " + url);
    }

    public void showDocument(URL url, String target) {
        showDocument(url);
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
