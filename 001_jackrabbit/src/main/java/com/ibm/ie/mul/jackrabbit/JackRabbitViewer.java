/*
 * Builds an SWT composite for browsing a Jackrabbit repository stored on disk: a left pane holds a
 * node tree and controls to locate, open, close and query a repository, and a right pane shows the
 * selected node's details and properties. Opening checks the folder layout and the config file,
 * starts a TransientRepository, logs in, and keeps one Session that later actions share until the
 * user closes it or a shutdown message arrives. Tree selections are not handled directly; they are
 * broadcast through the plugin's message bean as MSG_NODE_SELECTED and come back through
 * propertyChange, which fills the detail fields and records the node that Delete acts on. A query
 * replaces the tree input with a NodeIterator of results, and Show All Nodes puts the root node
 * back.
 */
package com.ibm.ie.mul.jackrabbit;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.Value;
import javax.jcr.query.InvalidQueryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.jackrabbit.core.NodeImpl;
import org.apache.jackrabbit.core.TransientRepository;
import org.apache.jackrabbit.spi.Name;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * Listens on the plugin message bean for shutdown and node-selection messages, so its own tree
 * selections reach the details pane through the same path as any other sender's.
 */
public class JackRabbitViewer extends Composite implements
		PropertyChangeListener {

	/*
	 * Left window
	 */
	private Tree _nodeTree = null;

	/**
	 * Package-visible, like the other unmarked widget fields, so the anonymous listeners and the
	 * nested providers reach it without accessors.
	 */
	TreeViewer _treeViewer = null;

	Text _textReposPath = null;

	private Label _labelConfigPath = null;

	Text _textConfigPath = null;

	Text _textUser = null;

	Text _textPass = null;

	private Label _labUser = null;

	private Label _labPass = null;

	Button _btnAnon = null;

	private Label _labelXpath = null;
	
	Text _textXpath = null;

	/**
	 * The two query buttons and Show All Nodes are enabled only while a session is open;
	 * setUIState switches them.
	 */
	private Button _btnXpathQuery = null;
	private Button _btnSqlQuery = null;
	private Button _btnShowRoot = null;

	/*
	 * Right window
	 */
	private Composite _nodeInfoPanel = null;

	private Composite _leftPanel = null;

	private Composite _bottomPanel = null;

	/*
	 * Buttons
	 */
	private Button _btnOpenRepos = null;

	private Button _btnBrowseRepos = null;

	private Button _btnBrowseConfig = null;

	private Label _labelRepos = null;

	/*
	 * Popups
	 */
	private MessageBox _msgErrorBox = null;

	private MessageBox _msgBox = null;

	private MessageBox _msgYesNoBox = null;

	/**
	 * Created by openRepository for each open and set to null whenever the session is closed;
	 * shutdown is called on it only when an open attempt fails.
	 */
	private TransientRepository _repository = null;

	/**
	 * The session is stored between the different actions (eg, navigating the tree, deleting nodes etc). It
	 * remains open as long as the user has the repository open.
	 */
	Session _session = null;

	private Label _labelNodeInfo = null;

	private Button _btnDeleteNode = null;

	/*
	 * Node details
	 */
	private Label _labelNodePath = null;

	private Text _textNodePath = null;

	private Label _labelNodeName = null;

	private Text _textNodeName = null;

	private Label _labelNamespace = null;

	private Text _textNamespace = null;

	private Label _labelNumChildren = null;

	private Text _textNumChildren = null;

	private Label _labelNodeType = null;

	private Text _textNodeType = null;

	private Label _labelProperties = null;

	private TableViewer _tableProperties = null;

	/**
	 * Node whose details fill the right pane and which Delete removes; set only by a fully
	 * successful MSG_NODE_SELECTED and reset to null by clearNodeDetails.
	 */
	private Node _selectedNode = null;

	/*
	 * Colors
	 */
	public final static RGB _bgGreen = new RGB(220, 230, 220);

	public final static RGB _bgBlue = new RGB(230, 230, 255);

	public final static RGB _bgTree = new RGB(245, 245, 255);

	public JackRabbitViewer(Composite parent, int style) {
		super(parent, style);
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		// Registration comes first, so a shutdown message reaches this view even before its
		// widgets are built.
		this.setLayout(new FormLayout());

		JackRabbitViewerPlugin.getDefault().getMsgBean().addListener(
				JackRabbitViewerPlugin.MSG_SHUTDOWN, this);
		JackRabbitViewerPlugin.getDefault().getMsgBean().addListener(
				JackRabbitViewerPlugin.MSG_NODE_SELECTED, this);
		// Once disposed, this view takes no more selections; Shutdown still reaches it, to close
		// its session.
		final PCSBean msgBean = JackRabbitViewerPlugin.getDefault().getMsgBean();
		addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				msgBean.removeListener(JackRabbitViewerPlugin.MSG_NODE_SELECTED,
						JackRabbitViewer.this);
			}
		});

		// One Color instance shared by every green panel, label and text field below.
		Color green = new Color(getDisplay(), _bgGreen);

		/**
		 * Left hand pane. Tree and some options
		 */
		_leftPanel = new Composite(this, SWT.NONE);
		_leftPanel.setLayout(new FormLayout());
		// fd takes top, left, bottom and right; the left pane spans the full height and ends at
		// 70% of the width, and the details pane starts from its right edge.
		_leftPanel.setLayoutData(fd(fa(0, 0), fa(0, 0), fa(100, 0), fa(70, 0)));
		_leftPanel.setBackground(green);

		// Place for text fields etc
		_bottomPanel = new Composite(_leftPanel, SWT.NONE);
		_bottomPanel.setLayout(new FormLayout());
		// With no top attachment, the bottom panel keeps its natural height at the foot of the
		// left pane, and the tree fills the space above it.
		_bottomPanel.setLayoutData(fd(null, fa(0, 0), fa(100, 0), fa(100, 0)));
		_bottomPanel.setBackground(green);

		_nodeTree = new Tree(_leftPanel, SWT.NONE);
		_nodeTree
				.setLayoutData(fd(fa(0, 0), fa(0, 0),
						fa(_bottomPanel, 0), fa(100, 0)));

		/*
		 * Tree view init
		 */
		_treeViewer = new TreeViewer(_nodeTree);
		_treeViewer.setContentProvider(new ViewContentProvider());
		_treeViewer.setLabelProvider(new ViewLabelProvider(this));
		// Jackrabbit 2 hands out a new Node object for a node read again (the root, a parent),
		// so the tree matches nodes with isSame, which lets refresh(parent) find the parent.
		_treeViewer.setComparer(new IElementComparer() {

			public boolean equals(Object a, Object b) {
				try {
					// Nodes are equal when isSame says they are the same repository item; other
					// elements use equals, and a repository error counts as not equal.
					return a instanceof Node && b instanceof Node ? ((Node) a)
							.isSame((Node) b) : a.equals(b);
				} catch (RepositoryException e) {
					return false;
				}
			}

			public int hashCode(Object element) {
				// Two distinct Node objects can be the same item, so their hash codes must match;
				// every node returns 0, which leaves matching to equals above.
				return element instanceof Node ? 0 : element.hashCode();
			}
		});
		_treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				ISelection sel = event.getSelection();

				Object src = null;

				// Only a Node as the first selected element is broadcast; an empty selection sends
				// nothing, so the details pane keeps showing the last node.
				if (sel instanceof StructuredSelection) {
					src = ((StructuredSelection) sel).getFirstElement();
					if (src instanceof Node) {
						JackRabbitViewerPlugin.getDefault().getMsgBean()
								.firePropertyChange(
										JackRabbitViewerPlugin.MSG_NODE_SELECTED, src);
					}
				}
			}
		});

		// Tree colours

		_nodeTree.setBackground(new Color(getDisplay(), _bgTree));

		// bottom panel stuff

		/*
		 * Repository locator
		 */
		_labelRepos = new Label(_bottomPanel, SWT.NONE);
		_textReposPath = new Text(_bottomPanel, SWT.BORDER);
		_labelRepos.setLayoutData(fd(fa(_textReposPath, 0, SWT.CENTER), fa(0, 2),
				null, null));
		_labelRepos.setText("Repository Location");
		_labelRepos.setBackground(green);

		_btnBrowseRepos = new Button(_bottomPanel, SWT.NONE);
		_btnBrowseRepos.setText("Browse");
		_btnBrowseRepos.setLayoutData(fd(fa(_textReposPath, 0, SWT.CENTER),
				fa(_textReposPath, 5), null, null));
		_btnBrowseRepos.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);

			}

			public void widgetSelected(SelectionEvent event) {
				DirectoryDialog dialog = new DirectoryDialog(getShell());
				String dir = dialog.open();

				// A cancelled dialog returns null, which leaves the path unchanged.
				if (dir != null && dir.length() >= 1) {
					_textReposPath.setText(dir);
					_textReposPath.setToolTipText(dir);
				}
			}

		});

		_btnOpenRepos = new Button(_bottomPanel, SWT.NONE);
		_btnOpenRepos.setBounds(new Rectangle(138, 444, 38, 23));
		_btnOpenRepos.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);

			}

			// The same button both opens and closes; openRepository decides which by whether a
			// session exists.
			public void widgetSelected(SelectionEvent event) {
				openRepository();
			}

		});
		_btnOpenRepos
				.setLayoutData(fd(fa(_textReposPath, 0, SWT.CENTER),
						fa(_btnBrowseRepos, 5), null, null));
		_btnOpenRepos.setText("  Open  ");

		/**
		 * Config file location
		 */
		_btnBrowseConfig = new Button(_bottomPanel, SWT.NONE);
		_textConfigPath = new Text(_bottomPanel, SWT.NONE);
		_labelConfigPath = new Label(_bottomPanel, SWT.NONE);
		_labelConfigPath.setText("Configuration File");
		_labelConfigPath.setLayoutData(fd(fa(_textConfigPath, 0, SWT.CENTER),
				fa(0, 2), null, null));
		_labelConfigPath.setBackground(green);

		_textConfigPath.setLayoutData(fd(fa(_btnBrowseConfig, 0, SWT.CENTER), fa(
				_textReposPath, 0, SWT.LEFT), null, fa(_textReposPath, 0,
				SWT.RIGHT)));

		// The config path defaults to repository.xml in the plugin folder; joinPaths adds a
		// separator only if the folder path lacks one.
		String basePath = JackRabbitViewerPlugin.getPluginPath();
		basePath = joinPaths(basePath, "repository.xml");

		_textConfigPath.setText(basePath);
		_btnBrowseConfig.setText("Browse");
		_btnBrowseConfig.setLayoutData(fd(fa(_btnBrowseRepos, 5), fa(
				_textConfigPath, 5), null, null));

		_btnBrowseConfig.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);
			}

			public void widgetSelected(SelectionEvent event) {
				FileDialog dialog = new FileDialog(getShell());
				String dir = dialog.open();

				if (dir != null && dir.length() >= 1) {
					_textConfigPath.setText(dir);
					_textConfigPath.setToolTipText(dir);
				}
			}

		});

		_labUser = new Label(_bottomPanel, SWT.NONE);
		_labUser.setText("Username");
		_labUser.setBackground(green);
		_labPass = new Label(_bottomPanel, SWT.NONE);
		_labPass.setText("Password");
		_labPass.setBackground(green);
		_textUser = new Text(_bottomPanel, SWT.NONE);
		_textPass = new Text(_bottomPanel, SWT.PASSWORD);
		_btnAnon = new Button(_bottomPanel, SWT.CHECK);
		_labUser.setLayoutData(fd(fa(_textUser, 0, SWT.CENTER), fa(0, 5), null,
				null));
		_labPass.setLayoutData(fd(fa(_textPass, 0, SWT.CENTER), fa(0, 5), null,
				null));
		_textUser.setLayoutData(fd(fa(_btnAnon, 0, SWT.CENTER), fa(
				_textReposPath, 0, SWT.LEFT), null, fa(0, 300)));
		_textPass.setLayoutData(fd(fa(_textUser, 5), fa(_textUser, 0,
				SWT.LEFT), null, fa(0, 300)));
		_textUser.setText("username");
		_textPass.setText("password");
		_btnAnon.setText("Anonymous");
		_btnAnon.setLayoutData(fd(fa(_btnBrowseConfig, 5),
				fa(_textUser, 5), null, null));
		_btnAnon.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);
			}

			public void widgetSelected(SelectionEvent event) {
				// Anonymous login ignores the username and password, so the fields are locked
				// while the box is ticked.
				if (_btnAnon.getSelection()) {
					_textUser.setEditable(false);
					_textPass.setEditable(false);
				} else {
					_textUser.setEditable(true);
					_textPass.setEditable(true);
				}
			}

		});
		_btnAnon.setBackground(green);

		_textXpath = new Text(_bottomPanel, SWT.NONE);
		_labelXpath = new Label(_bottomPanel, SWT.NONE);
		_labelXpath.setText("Query");
		_labelXpath.setBackground(green);
		_labelXpath.setLayoutData(fd(fa(_textXpath, 0, SWT.CENTER), fa(0, 5),
				null, null));

		_textXpath.setLayoutData(fd(fa(_textPass, 5), fa(_textUser,
				0, SWT.LEFT), null, fa(0, 300)));

		_btnXpathQuery = new Button(_bottomPanel, SWT.NONE);
		_btnXpathQuery.setText("Execute XPath");
		_btnXpathQuery.setLayoutData(fd(fa(_textXpath, 0, SWT.CENTER), 
				fa(_textXpath, 5), null, null));

		_btnXpathQuery.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);
			}

			public void widgetSelected(SelectionEvent event) {
				String queryString = _textXpath.getText();
				// An empty query or a closed session does nothing, with no message.
				if (queryString != null && queryString.length() != 0
						&& _session != null) {

					try {
						// Query.XPATH and Query.SQL are the JCR language names passed on to
						// QueryManager.createQuery.
						executeQuery(queryString, Query.XPATH);
					} catch (Exception e) {
						popupError("Got the error: \n" + e.getMessage());
						e.printStackTrace();
					}
				}
			}

		});
		
		_btnSqlQuery = new Button(_bottomPanel, SWT.NONE);
		_btnSqlQuery.setText("Execute SQL");
		_btnSqlQuery.setLayoutData(fd(fa(_textXpath, 0, SWT.CENTER), 
				fa(_btnXpathQuery, 5), null, null));

		_btnSqlQuery.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);
			}

			public void widgetSelected(SelectionEvent event) {
				String queryString = _textXpath.getText();
				if (queryString != null && queryString.length() != 0
						&& _session != null) {

					try {
						executeQuery(queryString, Query.SQL);
					} catch (Exception e) {
						popupError("Got the error: \n" + e.getMessage());
						e.printStackTrace();
					}
				}
			}

		});

		_btnShowRoot = new Button(_bottomPanel, SWT.NONE);
		_btnShowRoot.setText("Show All Nodes");
		_btnShowRoot.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);
			}

			public void widgetSelected(SelectionEvent event) {
				if (_session == null) { // not yet open
					return;
				}

				try {
					// Restores the full tree after a query has replaced the input with a result
					// iterator.
					_treeViewer
							.setInput(JackRabbitViewer.this._session.getRootNode());
				} catch (RepositoryException e) {
					e.printStackTrace();
				}
			}
		});
		_btnShowRoot.setLayoutData(fd(fa(_btnXpathQuery, 0, SWT.TOP),
				fa(_btnSqlQuery, 5), null, null));

		
		_textReposPath.setText("c:\\");
		_textReposPath.setLayoutData(fd(fa(_nodeTree, 10), fa(_labelRepos, 5),
				null, fa(0, 300)));

		/*
		 * Open the repository when Enter is pressed in the path field.
		 */
		_textReposPath.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				// Enter runs the same open/close toggle as the Open button.
				if (e.keyCode == SWT.CR)
					openRepository();
			}

		});

		/**
		 * Right hand pane. Display detailed info for selected nodes.
		 */
		_nodeInfoPanel = new Composite(this, 16);
		_nodeInfoPanel.setLayout(new FormLayout());
		_nodeInfoPanel.setLayoutData(fd(fa(0, 0), fa(_leftPanel, 0), fa(
				100, 0), fa(100, 0)));
		_nodeInfoPanel.setBackground(green);

		_btnDeleteNode = new Button(_nodeInfoPanel, SWT.NONE);

		_labelNodeInfo = new Label(_nodeInfoPanel, SWT.NONE);
		_labelNodeInfo.setText("Node Details");
		_labelNodeInfo.setLayoutData(fd(fa(0, 5), fa(0, 5), null,
				fa(_btnDeleteNode, -5)));
		_labelNodeInfo.setBackground(green);

		_btnDeleteNode.setText("Delete");
		_btnDeleteNode.setLayoutData(fd(fa(0, 5), null, null,
				fa(100, -5)));

		_btnDeleteNode.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);
			}

			public void widgetSelected(SelectionEvent event) {
				deleteNode();
			}

		});

		Label separator = new Label(_nodeInfoPanel, SWT.SEPARATOR
				| SWT.HORIZONTAL);
		separator.setLayoutData(fd(fa(_btnDeleteNode, 5), fa(0, 5),
				null, fa(100, -5)));

		// Node path
		_textNodePath = new Text(_nodeInfoPanel, SWT.NONE);
		_labelNodePath = new Label(_nodeInfoPanel, SWT.NONE);
		_labelNodePath.setText("Path");
		_labelNodePath.setLayoutData(fd(fa(_textNodePath, 0,
				SWT.CENTER), fa(0, 5), null, null));
		_labelNodePath.setBackground(green);
		_textNodePath.setBackground(green);

		_textNodePath.setLayoutData(fd(fa(separator, 5), fa(
				_labelNodePath, 5), null, fa(100, -5)));
		_textNodePath.setEditable(false);

		// Node name
		_textNodeName = new Text(_nodeInfoPanel, SWT.NONE);
		_labelNodeName = new Label(_nodeInfoPanel, SWT.NONE);
		_labelNodeName.setText("Name");
		_labelNodeName.setLayoutData(fd(fa(_textNodeName, 0,
				SWT.CENTER), fa(_labelNodeInfo, 0, SWT.LEFT), null,
				null));
		_labelNodeName.setBackground(green);
		_textNodeName.setBackground(green);
		_textNodeName.setEditable(false);

		// These text fields attach on the right at fa(100, 5), five pixels past the panel's edge,
		// while the path, child count and type fields stop five pixels inside it.
		_textNodeName.setLayoutData(fd(fa(_textNodePath, 5), fa(
				_labelNodeName, 5), null, fa(100, 5)));

		// Node namespace
		_textNamespace = new Text(_nodeInfoPanel, SWT.NONE);
		_labelNamespace = new Label(_nodeInfoPanel, SWT.NONE);
		_labelNamespace.setText("Namespace");
		_labelNamespace.setLayoutData(fd(fa(_textNamespace, 0,
				SWT.CENTER), fa(_labelNodeInfo, 0, SWT.LEFT), null,
				null));
		_labelNamespace.setBackground(green);
		_textNamespace.setBackground(green);
		_textNamespace.setEditable(false);

		_textNamespace.setLayoutData(fd(fa(_textNodeName, 5),
				fa(_labelNamespace, 5), null, fa(100, 5)));

		// Node number of children
		_textNumChildren = new Text(_nodeInfoPanel, SWT.NONE);
		_labelNumChildren = new Label(_nodeInfoPanel, SWT.NONE);
		_labelNumChildren.setText("Num Children");
		_labelNumChildren.setLayoutData(fd(fa(_textNumChildren, 0,
				SWT.CENTER), fa(_labelNodeInfo, 0, SWT.LEFT), null,
				null));
		_labelNumChildren.setBackground(green);
		_textNumChildren.setBackground(green);
		_textNumChildren.setEditable(false);

		_textNumChildren.setLayoutData(fd(fa(_textNamespace, 5),
				fa(_labelNumChildren, 5), null, fa(100, -5)));

		// Node type
		_textNodeType = new Text(_nodeInfoPanel, SWT.NONE);
		_labelNodeType = new Label(_nodeInfoPanel, SWT.NONE);
		_labelNodeType.setText("Type");
		_labelNodeType.setLayoutData(fd(fa(_textNodeType, 0, SWT.CENTER),
				fa(_labelNodeInfo, 0, SWT.LEFT), null, null));
		_textNodeType.setBackground(green);
		_labelNodeType.setBackground(green);
		_textNodeType.setEditable(false);

		_textNodeType.setLayoutData(fd(fa(_textNumChildren, 5),
				fa(_labelNodeType, 5), null, fa(100, -5)));

		_labelProperties = new Label(_nodeInfoPanel, SWT.NONE);
		_labelProperties.setText("Properties");
		_labelProperties.setLayoutData(fd(fa(_textNodeType, 5),
				fa(0, 5), null, fa(100, -5)));
		_labelProperties.setBackground(green);

		_tableProperties = new TableViewer(_nodeInfoPanel, SWT.NONE);

		Table table = _tableProperties.getTable();
		TableColumn tc1 = new TableColumn(table, SWT.LEFT);
		TableColumn tc2 = new TableColumn(table, SWT.LEFT);
		tc1.setText("Name");
		tc1.setWidth(100);

		tc2.setWidth(300);
		tc2.setText("Value");

		table.setHeaderVisible(true);
		table.setBackground(new Color(getDisplay(), _bgTree));

		_tableProperties.getTable().setLayoutData(
				fd(fa(_labelProperties, 5), fa(0, 5),
						fa(100, -5), fa(100, -5)));

		// Rows are Property objects; column 0 shows the name and column 1 the value, and any other
		// object or a read failure yields null.
		_tableProperties.setLabelProvider(new ITableLabelProvider() {

			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}

			public String getColumnText(Object element, int columnIndex) {
				if (element instanceof Property) {
					Property prop = (Property) element;

					try {
						switch (columnIndex) {
						case 0: /* name */
							return prop.getName();
						case 1: /* value */
							// A multi-valued property is joined in order with " , ", so values
							// "a", "b", "c" show as "a , b , c"; getValue would fail on such a
							// property.
							if (prop.getDefinition().isMultiple()) {
								StringBuffer buf = new StringBuffer();
								Value[] values = prop.getValues();

								for (int i = 0; i < values.length; i++) {
									buf.append(values[i].getString());
									if (i < values.length - 1) {
										buf.append(" , ");
									}
								}

								return buf.toString();
							}

							return prop.getValue().getString();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				return null;
			}

			public void addListener(ILabelProviderListener listener) {

			}

			public void dispose() {
			}

			public boolean isLabelProperty(Object element, String property) {

				return false;
			}

			public void removeListener(ILabelProviderListener listener) {
			}
		});

		
		/*
		 * Popups
		 */
		_msgBox = new MessageBox(getShell(), SWT.OK);
		_msgErrorBox = new MessageBox(getShell(), SWT.OK | SWT.ICON_ERROR);
		_msgYesNoBox = new MessageBox(getShell(), SWT.YES | SWT.NO);

		// Starts in the closed state: query controls are disabled and the locator fields are
		// editable.
		setStateClosed();

	}

	/**
	 * Asks for confirmation, removes the selected node, saves the session and refreshes the parent
	 * in the tree; errors are shown in a popup.
	 */
	final void deleteNode() {
		if (!popupYesNo("Are you sure?", "Delete this node?")) {
			return;
		}

		Node node = _selectedNode;

		try {
			// The parent is read before remove, since the removed node can no longer be navigated;
			// the tree then needs the parent for refresh.
			Node parent = node.getParent();
			node.remove();
			// remove only changes the session's transient state; save writes the deletion to the
			// repository.
			_session.save();

			// The refresh finds the parent through the isSame comparer, even though getParent
			// returns a different Node object from the one the tree holds.
			_treeViewer.refresh(parent);

			// The deleted node's details are cleared and _selectedNode is reset, so a second
			// Delete has no stale node to act on.
			clearNodeDetails();

		} catch (Exception e) {
			e.printStackTrace();
			popupError("Failed to delete node. Got error message: "
					+ e.getMessage());
		}
	}
	private void popupError(String message) {
		_msgErrorBox.setText("Error");
		_msgErrorBox.setMessage(message);
		_msgErrorBox.open();
	}
	private void popupMsg(String title, String message) {
		_msgBox.setText(title);
		_msgBox.setMessage(message);
		_msgBox.open();
	}
	/**
	 * Returns true only for Yes; No, or closing the box, gives false.
	 */
	private boolean popupYesNo(String title, String message) {
		_msgYesNoBox.setText(title);
		_msgYesNoBox.setMessage(message);
		int result = _msgYesNoBox.open();
		
		if (result == SWT.YES) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * These helpers build FormAttachments: a control with an offset attaches to that control's
	 * adjacent side, an extra alignment such as SWT.CENTER or SWT.LEFT aligns to the matching
	 * side, and a percentage is measured across the parent.
	 */
	private FormAttachment fa(Control ctrl, int offset) {
		return new FormAttachment(ctrl, offset);
	}

	private FormAttachment fa(Control ctrl, int offset, int extra) {
		return new FormAttachment(ctrl, offset, extra);
	}

	private FormAttachment fa(int perc, int offset) {
		return new FormAttachment(perc, offset);
	}

	private FormData fd(FormAttachment top, FormAttachment left,
			FormAttachment bottom, FormAttachment right) {
		FormData fd = new FormData();
		fd.top = top;
		fd.left = left;
		fd.bottom = bottom;
		fd.right = right;

		return fd;
	}

	/**
	 * True locks the repository locator, config path and credential fields and enables the query
	 * controls; false does the reverse and clears the node details.
	 */
	private void setUIState(boolean open) {
		_btnBrowseRepos.setEnabled(!open);

		if (open) {
			_btnOpenRepos.setText(" Close ");
		} else {
			_btnOpenRepos.setText("  Open  ");
		}

		_btnBrowseConfig.setEnabled(!open);
		_textConfigPath.setEditable(!open);

		_btnAnon.setEnabled(!open);
		_textReposPath.setEditable(!open);
		_textUser.setEditable(!open);
		_textPass.setEditable(!open);

		_btnXpathQuery.setEnabled(open);
		_btnShowRoot.setEnabled(open);
		_btnSqlQuery.setEnabled(open);

		_textXpath.setEditable(open);

		if (!open) {
			clearNodeDetails();
		}
	}

	private void setStateOpened() {
		setUIState(true);
	}

	private void setStateClosed() {
		setUIState(false);
	}

	/**
	 * Appends name after one separator: "/data/repo" with "repository" gives "/data/repo" +
	 * File.separator + "repository", while "c:\" already ends in a separator and gives
	 * "c:\repository".
	 */
	private String joinPaths(String path, String name) {
		if (path.charAt(path.length() - 1) != '/'
				&& path.charAt(path.length() - 1) != '\\') {
			path += File.separator;
		}

		path += name;

		return path;
	}

	/**
	 * Toggles the repository: with a session open it logs out and empties the tree; otherwise it
	 * validates the inputs, logs in and shows the root node.
	 */
	final void openRepository() {
		if (_session != null) {
			_session.logout();
			_session = null;
			_repository = null;

			// The tree's items are removed directly instead of changing its input.
			_treeViewer.getTree().removeAll();

			setStateClosed();
		} else {
			String reposPath = _textReposPath.getText();

			if (reposPath == null || reposPath.length() < 1) {
				popupError("Please enter a valid folder path");
				return;
			}

			File dir = new File(reposPath);

			if (!dir.exists() || !dir.isDirectory()) {
				popupError("Please enter a valid folder path");
				return;
			}

			// A repository folder is accepted only if it holds repository, version and workspaces
			// subfolders; the first one missing is named in the error and opening stops.
			String[] reposDirs = { joinPaths(reposPath, "repository"),
					joinPaths(reposPath, "version"),
					joinPaths(reposPath, "workspaces") };

			for (int i = 0; i < reposDirs.length; i++) {
				File test = new File(reposDirs[i]);

				if (!test.exists() || !test.isDirectory()) {
					popupError("No repository exists at that location. Missing the "
							+ "directory " + reposDirs[i]);
					return;
				}
			}

			String user = _textUser.getText();
			String pass = _textPass.getText();

			String basePath = _textConfigPath.getText();

			// The config file must exist; it is checked only after the folder layout.
			if (basePath == null || basePath.length() == 0
					|| !(new File(basePath)).exists()) {
				popupError("Please enter a valid repository configuration file location");
				return;
			}

			try {

				// TransientRepository takes the config file path first and the repository home
				// folder second.
				_repository = new TransientRepository(basePath, reposPath);

				if (_btnAnon.getSelection()) {
					_session = _repository.login();
				} else {
					// SimpleCredentials takes the password as a char array.
					_session = _repository.login(new SimpleCredentials(user,
							pass.toCharArray()));
				}

				Node rootNode = _session.getRootNode();

				// A root Node input makes the content provider show the root's children as the
				// top-level items.
				_treeViewer.setInput(rootNode);

				setStateOpened();
			} catch (Exception e) {
				popupError("Unable to open the repository.  Got the error message: "
						+ e.toString());
				e.printStackTrace();

				// On failure the repository is shut down and any session that was obtained is
				// logged out, so the view returns to the closed state with nothing held.
				if (_repository != null) {
					_repository.shutdown();
				}
				if (_session != null) {
					_session.logout();
					_session = null;
				}

				setStateClosed();

				_repository = null;
			}
		}
	}


	/**
	 * Executes the specified query and sets the tree to the resulting list of
	 * nodes.
	 * @param queryString
	 */
	final void executeQuery(String queryString, String type) {
		// Checks again for an empty query or a closed session, because the method is
		// package-visible and need not be reached through the buttons.
		if (queryString == null || queryString.length() == 0 || _session == null) {
			return;
		}

		try {
			QueryManager qm = 
				_session.getWorkspace().getQueryManager();

			Query query = qm.createQuery(queryString, type);
			QueryResult res = query.execute();
			NodeIterator it = res.getNodes();
			// With no hits the message box appears and the tree keeps its current contents.
			if (it.getSize() < 1) {
				popupMsg("Query Result", "No nodes match the query");
			} else {
				((ViewLabelProvider)_treeViewer.getLabelProvider()).setShowPath(true);
				_treeViewer.setInput(it);
				((ViewLabelProvider)_treeViewer.getLabelProvider()).setShowPath(false);
			}
		} catch (InvalidQueryException e) {
			popupError("Invalid query. Got the error: \n"  + e.getMessage());
		} catch (RepositoryException e) {
			popupError("Got the error: \n"  + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			popupError("Got the error: \n"  + e.getMessage());
			e.printStackTrace();
		}
	}

	/*
	 * Label provider for the tree view
	 */
	static class ViewLabelProvider extends LabelProvider {

		final JackRabbitViewer viewer;
		private boolean showPath; 
		
		ViewLabelProvider(JackRabbitViewer viewer) {
			this.viewer = viewer;
			showPath = false;
		}

		public String getText(Object obj) {
			if (obj instanceof Node) {
				Node node = (Node)obj;

				try {
					if (showPath) {
						return node.getName() + " [" + node.getPath() + "]";
					} else {
						return node.getName();
					}
				} catch (RepositoryException e) {
					e.printStackTrace();
				}
				
				return null;
			}

			return "";
		}

		public Image getImage(Object obj) {
			return null;
		}

		public boolean isShowPath() {
			return showPath;
		}

		public void setShowPath(boolean showPath) {
			this.showPath = showPath;
		}
	}

	/*
	 * Content provider for the tree view.
	 */
	class ViewContentProvider implements ITreeContentProvider {

		public ViewContentProvider() {

		}

		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		public Object[] getElements(Object parent) {
			// The input itself is never shown: for the root node the top level is its children,
			// and for an iterator it is the result nodes.
			return getChildren(parent);
		}

		public Object getParent(Object child) {
			if (child instanceof Node) {
				Node node = (Node) child;

				try {
					// The root node has no parent, so getParent throws and null is returned.
					return node.getParent();

				} catch (Exception e) {
					return null;
				}
			}

			return null;
		}

		public Object[] getChildren(Object parent) {
			NodeIterator it = null;

			if (parent instanceof Node) {
				Node node = (Node) parent;

				try {
					it = node.getNodes();
				} catch (RepositoryException e) {
					e.printStackTrace();
					return new Object[0];
				}

			} else if (parent instanceof NodeIterator) {
				// Reading the iterator uses it up, so its nodes can be listed only once.
				it = (NodeIterator) parent;
			}

			if (it != null) {
				// The array is sized from the iterator's reported size and filled in iteration
				// order; a node with three children yields three elements.
				Object children[] = new Object[(int) it.getSize()];
				int pos = 0;

				while (it.hasNext()) {
					children[pos++] = it.next();
				}

				return children;
			}

			return new Object[0];
		}

		public boolean hasChildren(Object parent) {
			if (parent instanceof Node) {
				Node node = (Node) parent;

				try {
					// One child is enough to show an expand arrow, so only hasNext is checked
					// instead of counting.
					return node.getNodes().hasNext();
				} catch (RepositoryException e) {
					return false;
				}

			}

			return false;
		}

	}

	/**
	 * Shutdown logs out and drops the session and repository; a node selection fills the details
	 * pane, and a null node clears it.
	 */
	public void propertyChange(PropertyChangeEvent ev) {
		String name = ev.getPropertyName();

		if (name.equals(JackRabbitViewerPlugin.MSG_SHUTDOWN)) {
			if (_session != null) {
				_session.logout();
				_session = null;
				_repository = null;
			}
		} else if (name.equals(JackRabbitViewerPlugin.MSG_NODE_SELECTED)) {
			Node node = (Node) ev.getNewValue();

			if (node != null) {

				try {
					_tableProperties.getTable().removeAll();

					// The cast to Jackrabbit's NodeImpl gives the qualified name, so the namespace
					// URI and local name appear separately; a failed cast is caught below and
					// clears the pane.
					Name qn = ((NodeImpl) node).getQName();
					_textNamespace.setText(qn.getNamespaceURI());
					_textNodeName.setText(qn.getLocalName());
					// The tooltip holds getName, the prefixed form of the name shown split above.
					_textNodeName.setToolTipText(node.getName());
					// getSize on the child iterator gives the count that is displayed.
					_textNumChildren.setText(node.getNodes().getSize() + "");
					_textNodeType.setText(node.getPrimaryNodeType().getName());

					_textNodePath.setText(node.getPath());
					_textNodePath.setToolTipText(node.getPath());

					PropertyIterator it = node.getProperties();

					while (it.hasNext()) {
						Property prop = it.nextProperty();
						_tableProperties.add(prop);
					}

					// This is set only after every field has loaded. If any call throws, the
					// details are cleared, so no field shows the earlier node and Delete has none.
					_selectedNode = node;
				} catch (Exception e) {
					e.printStackTrace();
					clearNodeDetails();
				}
			} else {
				clearNodeDetails();
			}
		}
	}

	/**
	 * Empties every detail field and the property table and resets _selectedNode; called after a
	 * delete, on close, on a null selection and when loading a node fails.
	 */
	private void clearNodeDetails() {
		_tableProperties.getTable().removeAll();

		_textNodeName.setText("");
		_textNamespace.setText("");
		_textNumChildren.setText("");
		_textNodePath.setText("");
		_textNodeType.setText("");

		_selectedNode = null;

	}

}
