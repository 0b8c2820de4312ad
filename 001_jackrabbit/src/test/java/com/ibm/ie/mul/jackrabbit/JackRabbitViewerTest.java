/*
 * Tests the viewer against a small repository that setUp writes to a fresh temporary folder and
 * then shuts down, so the viewer opens it on its own. The plug-in is started with proxy bundle
 * objects, the viewer sits alone in a shell, and the tests drive it through its fields and by
 * firing its buttons' listeners. Helpers find controls by their text, read the detail fields and
 * property table, and close the native message boxes by posting key events while the blocking call
 * that opened them is still running.
 */
package com.ibm.ie.mul.jackrabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.query.Query;

import org.apache.jackrabbit.core.TransientRepository;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.GDK;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Drives the viewer in a shell under Xvfb, as View.createPartControl places it, with the plug-in
 * started as OSGi starts it; the bundle's root is this module's folder, which holds the shipped
 * repository.xml.
 */
public class JackRabbitViewerTest {

	/**
	 * Resolved against the working directory; the viewer's config field is expected to start with
	 * this same path.
	 */
	static final String CONFIG = new File("repository.xml").getAbsolutePath();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Display display;
	Shell shell;
	JackRabbitViewerPlugin plugin;
	BundleContext context;
	JackRabbitViewer viewer;
	String repos;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own repository folder, so a node deleted in one test is still present
		// in the next.
		repos = tmp.newFolder("repos").getAbsolutePath();
		TransientRepository repository = new TransientRepository(CONFIG, repos);
		Session session = repository.login(new SimpleCredentials("maker", new char[0]));
		// Seed content: books with book1 (title Dune, a two-valued tags property) and book2 (title
		// Emma), plus music, which is why the tree's top level reads jcr:system, books, music.
		Node books = session.getRootNode().addNode("books");
		Node dune = books.addNode("book1");
		dune.setProperty("title", "Dune");
		dune.setProperty("tags", new String[] { "sf", "classic" });
		books.addNode("book2").setProperty("title", "Emma");
		session.getRootNode().addNode("music");
		session.save();
		session.logout();
		repository.shutdown();

		// A proxy Bundle whose getEntry answers with the working directory's URL, so entries are
		// looked up in this module's folder; every other method returns null.
		final Bundle bundle = (Bundle) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { Bundle.class }, (proxy, method, args) -> method.getName().equals(
						"getEntry") ? new File("").getAbsoluteFile().toURI().toURL() : null);
		// The context only needs to hand out that bundle through getBundle for plugin.start.
		context = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { BundleContext.class },
				(proxy, method, args) -> method.getName().equals("getBundle") ? bundle : null);
		plugin = new JackRabbitViewerPlugin();
		plugin.start(context);

		// getDefault reuses one display across tests; tearDown disposes only the shell.
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		viewer = new JackRabbitViewer(shell, SWT.NONE);
		shell.setSize(1000, 700);
		shell.open();
		viewer._textReposPath.setText(repos);
	}

	@After
	public void tearDown() throws Exception {
		// openRepository toggles, so with a session still open this call closes it before the
		// shell is disposed.
		if (viewer._session != null) {
			viewer.openRepository();
		}
		// The plug-in stop test has already stopped it, so stop runs only while getDefault still
		// returns this test's instance.
		if (JackRabbitViewerPlugin.getDefault() == plugin) {
			plugin.stop(context);
		}
		shell.dispose();
	}

	@Test
	public void opensAnonymouslyOrWithCredentialsAndLocksTheConnectionFields() {
		assertEquals(CONFIG, viewer._textConfigPath.getText());

		viewer._btnAnon.setSelection(true);
		// The label includes its padding spaces; the anonymous checkbox makes the login user
		// "anonymous".
		button("  Open  ").notifyListeners(SWT.Selection, new Event());
		assertEquals("anonymous", viewer._session.getUserID());
		assertEquals("[jcr:system, books, music]", names(viewer._treeViewer.getTree().getItems()));
		assertFalse(viewer._textReposPath.getEditable());
		assertFalse(viewer._btnAnon.getEnabled());
		assertTrue(button("Execute XPath").getEnabled());
		assertTrue(button("Show All Nodes").getEnabled());
		// Closes again so the fields unlock for the credentialed open.
		viewer.openRepository();

		viewer._btnAnon.setSelection(false);
		viewer._textUser.setText("reader");
		// Releasing Enter in the repository path field opens the repository as well, here as user
		// reader.
		Event enter = new Event();
		enter.keyCode = SWT.CR;
		viewer._textReposPath.notifyListeners(SWT.KeyUp, enter);
		assertEquals("reader", viewer._session.getUserID());
		assertFalse(viewer._textUser.getEditable());
	}

	@Test
	public void refusesAMistakeWithItsMessageAndStaysClosed() throws Exception {
		// Each row is repository path, config path, and a fragment of the expected error: an empty
		// path, a file given as folder, an empty folder, a missing config file, and an existing
		// file that is not a repository configuration.
		String[][] cases = {
				{ "", CONFIG, "Please enter a valid folder path" },
				{ CONFIG, CONFIG, "Please enter a valid folder path" },
				{ tmp.newFolder("empty").getPath(), CONFIG, "Missing the directory" },
				{ repos, repos + "/none.xml", "valid repository configuration file" },
				{ repos, new File("plugin.xml").getAbsolutePath(), "Unable to open the repository" } };
		for (String[] mistake : cases) {
			viewer._textReposPath.setText(mistake[0]);
			viewer._textConfigPath.setText(mistake[1]);
			String message = closingPopup("_msgErrorBox", viewer::openRepository, SWT.CR);
			assertTrue(message, message.contains(mistake[2]));
			assertNull(viewer._session);
			assertTrue(viewer._textReposPath.getEditable());
			assertTrue(button("  Open  ").getEnabled());
		}
	}

	@Test
	public void closesAndOpensAgain() throws Exception {
		viewer.openRepository();
		Session session = viewer._session;
		// Selecting first lets the test check that closing clears the detail fields.
		select(0);
		viewer.openRepository();

		assertFalse(session.isLive());
		assertNull(viewer._session);
		assertEquals(0, viewer._treeViewer.getTree().getItemCount());
		// The concatenation is empty only if all four fields are empty.
		assertEquals("", detail("Path") + detail("Name") + detail("Namespace") + detail("Type"));
		assertTrue(viewer._textReposPath.getEditable());
		assertFalse(button("Execute SQL").getEnabled());

		viewer.openRepository();
		assertTrue(viewer._session.isLive());
		assertEquals(3, viewer._treeViewer.getTree().getItemCount());
	}

	@Test
	public void expandingANodeListsItsChildren() {
		viewer.openRepository();
		// Index 1 is books, by the order jcr:system, books, music.
		TreeItem books = viewer._treeViewer.getTree().getItem(1);
		// Expanding one level makes the tree create book1 and book2 as items.
		viewer._treeViewer.expandToLevel(books.getData(), 1);
		assertEquals("[book1, book2]", names(books.getItems()));
	}

	@Test
	public void selectingANodeShowsItsDetailsAndProperties() {
		viewer.openRepository();
		select(0);
		assertEquals("/jcr:system", detail("Path"));
		// The name field shows the name without the jcr prefix; the namespace field shows the
		// prefix's URI instead.
		assertEquals("system", detail("Name"));
		assertEquals("http://www.jcp.org/jcr/1.0", detail("Namespace"));
		assertEquals("rep:system", detail("Type"));

		TreeItem books = viewer._treeViewer.getTree().getItem(1);
		viewer._treeViewer.expandToLevel(books.getData(), 1);
		viewer._treeViewer.setSelection(new StructuredSelection(books.getItem(0).getData()));
		assertEquals("/books/book1", detail("Path"));
		assertEquals("book1", detail("Name"));
		assertEquals("", detail("Namespace"));
		assertEquals("0", detail("Num Children"));
		assertEquals("nt:unstructured", detail("Type"));
		// A multi-valued property is shown with its values joined by " , ".
		assertTrue(properties().contains("tags=sf , classic"));
		assertTrue(properties().contains("title=Dune"));
	}

	@Test
	public void deletesTheSelectedNodeOnYesOnly() throws Exception {
		viewer.openRepository();
		select(2);
		// ESC answers no: the node stays in the tree and stays selected.
		closingPopup("_msgYesNoBox", viewer::deleteNode, SWT.ESC);
		assertEquals("[jcr:system, books, music]", names(viewer._treeViewer.getTree().getItems()));
		assertEquals("/music", detail("Path"));

		// TAB moves the focus to the other button and CR presses it, which here answers yes and
		// deletes music.
		closingPopup("_msgYesNoBox", viewer::deleteNode, SWT.TAB, SWT.CR);
		assertEquals("[jcr:system, books]", names(viewer._treeViewer.getTree().getItems()));
		assertEquals("", detail("Path") + detail("Namespace"));

		// Closing and reopening shows the deletion was saved to the repository, not only removed
		// from the tree.
		viewer.openRepository();
		viewer.openRepository();
		assertEquals("[jcr:system, books]", names(viewer._treeViewer.getTree().getItems()));
	}

	@Test
	public void xpathShowsTheMatchesWithTheirPathsAndShowAllNodesGoesBack() throws Exception {
		viewer.openRepository();
		// Ordering by title puts Dune before Emma; each match is shown as its name followed by its
		// path in brackets.
		viewer._textXpath.setText("//*[@title] order by @title");
		button("Execute XPath").notifyListeners(SWT.Selection, new Event());
		assertEquals("[book1 [/books/book1], book2 [/books/book2]]",
				names(viewer._treeViewer.getTree().getItems()));

		button("Show All Nodes").notifyListeners(SWT.Selection, new Event());
		assertEquals("[jcr:system, books, music]", names(viewer._treeViewer.getTree().getItems()));

		// A query with no matches reports through the plain message box, an unparsable one through
		// the error box.
		String none = closingPopup("_msgBox",
				() -> viewer.executeQuery("//*[@title='Ulysses']", Query.XPATH), SWT.CR);
		assertEquals("No nodes match the query", none);
		String invalid = closingPopup("_msgErrorBox",
				() -> viewer.executeQuery("//*[", Query.XPATH), SWT.CR);
		assertTrue(invalid, invalid.startsWith("Invalid query"));
	}

	@Test
	public void sqlShowsTheMatches() {
		viewer.openRepository();
		// The SQL button reads the same text field as the XPath button.
		viewer._textXpath.setText("select * from nt:unstructured where title = 'Emma'");
		button("Execute SQL").notifyListeners(SWT.Selection, new Event());
		assertEquals("[book2 [/books/book2]]", names(viewer._treeViewer.getTree().getItems()));
	}

	@Test
	public void stoppingThePluginClosesTheSession() throws Exception {
		viewer.openRepository();
		Session session = viewer._session;
		// Stopping the plug-in alone, with no call on the viewer, must close the viewer's session
		// and clear its field.
		plugin.stop(context);
		assertFalse(session.isLive());
		assertNull(viewer._session);
	}

	/** Runs a call that opens a popup, closes the popup with the keys, and gives its message. */
	String closingPopup(String box, Runnable call, final int... keys) throws Exception {
		// The call blocks inside the modal box's event loop, so the key presses are scheduled with
		// timerExec beforehand and run from that loop; this flag stops the timers once the call
		// has returned.
		final boolean[] open = { true };
		final Runnable press = new Runnable() {
			public void run() {
				if (!open[0])
					return;
				// Each key is posted as a down and an up event, so TAB, CR posts four events: TAB
				// down, TAB up, CR down, CR up.
				for (int key : keys) {
					for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
						Event event = new Event();
						event.type = type;
						event.keyCode = key;
						display.post(event);
					}
				}
			}
		};
		// With no window manager the native dialog gets no keyboard focus by itself: give it focus,
		// then press the keys; again every two seconds while the call has not returned.
		display.timerExec(500, new Runnable() {
			public void run() {
				if (!open[0])
					return;
				// The toplevel list is freed after the loop; only modal windows, the message box,
				// get focus.
				long toplevels = GTK.gtk_window_list_toplevels();
				for (int i = 0; i < OS.g_list_length(toplevels); i++) {
					long window = OS.g_list_nth_data(toplevels, i);
					if (GTK.gtk_window_get_modal(window))
						GDK.gdk_window_focus(GTK3.gtk_widget_get_window(window), 0);
				}
				OS.g_list_free(toplevels);
				// Keys follow 300 ms after the focus; the whole step repeats every 2 seconds in
				// case a press was lost.
				display.timerExec(300, press);
				display.timerExec(2000, this);
			}
		});
		call.run();
		open[0] = false;
		// The message boxes are private fields of the viewer, read by reflection after the call
		// returns.
		Field field = JackRabbitViewer.class.getDeclaredField(box);
		field.setAccessible(true);
		return ((MessageBox) field.get(viewer)).getMessage();
	}

	void select(int index) {
		viewer._treeViewer.setSelection(new StructuredSelection(
				viewer._treeViewer.getTree().getItem(index).getData()));
	}

	/** The detail field that the label with this text is centred on. */
	String detail(String label) {
		for (Control control : all(viewer)) {
			if (control instanceof Label && label.equals(((Label) control).getText())) {
				// The label's FormData attaches its top to a Text, and that Text holds the value
				// shown.
				return ((Text) ((FormData) control.getLayoutData()).top.control).getText();
			}
		}
		// Failing with the label text names a layout change in the test report.
		throw new AssertionError("no label " + label);
	}

	Button button(String text) {
		for (Control control : all(viewer)) {
			if (control instanceof Button && text.equals(((Button) control).getText())) {
				return (Button) control;
			}
		}
		throw new AssertionError("no button " + text);
	}

	List<String> properties() {
		List<String> rows = new ArrayList<String>();
		for (Control control : all(viewer)) {
			if (control instanceof Table) {
				for (TableItem item : ((Table) control).getItems()) {
					// Rows read as name=value from the table's first two columns, such as
					// title=Dune.
					rows.add(item.getText(0) + "=" + item.getText(1));
				}
			}
		}
		return rows;
	}

	/**
	 * Depth-first and parent before children, so controls inside nested composites are found too.
	 */
	static List<Control> all(Composite parent) {
		List<Control> controls = new ArrayList<Control>();
		for (Control child : parent.getChildren()) {
			controls.add(child);
			if (child instanceof Composite) {
				controls.addAll(all((Composite) child));
			}
		}
		return controls;
	}

	static String names(TreeItem[] items) {
		List<String> names = new ArrayList<String>();
		for (TreeItem item : items) {
			names.add(item.getText());
		}
		// List.toString gives the "[a, b]" form that the tests compare against.
		return names.toString();
	}
}
