/*
 * Loads an exercise page from an XML asset into a tree of nodes and Android views, links the parts
 * that refer to each other by id, and handles the check, hint, restart, single-hint and dialog
 * buttons. init() must run before any other instance method, because every walk starts at
 * rootNode. The checkables, blankNodes and helpNodes lists, the solutionVisible and checked flags,
 * and autoIdCounter are filled during init() and reset by clean(). The static methods keep each
 * task's answers in its own XML state file under the app's files directory. They can also merge
 * those files into one package-wide file and split such a file back into per-task files.
 */
package pl.evrelia.mbook.task.node;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pl.evrelia.mbook.SplashActivity;
import pl.evrelia.mbook.task.view.Blank;
import pl.evrelia.mbook.task.view.Button;
import pl.evrelia.mbook.task.view.Checkable;
import pl.evrelia.mbook.task.view.Checkbox;
import pl.evrelia.mbook.task.view.Correct;
import pl.evrelia.mbook.task.view.Correctable;
import pl.evrelia.mbook.task.view.Crossword;
import pl.evrelia.mbook.task.view.DragView;
import pl.evrelia.mbook.task.view.DropDown;
import pl.evrelia.mbook.task.view.FieldSortHelper;
import pl.evrelia.mbook.task.view.Help;
import pl.evrelia.mbook.task.view.Hit;
import pl.evrelia.mbook.task.view.HitArea;
import pl.evrelia.mbook.task.view.HotArea;
import pl.evrelia.mbook.task.view.Image;
import pl.evrelia.mbook.task.view.PointImage;
import pl.evrelia.mbook.task.view.Progress;
import pl.evrelia.mbook.task.view.ScrollArea;
import pl.evrelia.mbook.task.view.SlideShow;
import pl.evrelia.mbook.task.view.Sound;
import pl.evrelia.mbook.task.view.Sprite;
import pl.evrelia.mbook.task.view.TaskView;
import pl.evrelia.mbook.task.view.Utils;

import static pl.evrelia.mbook.Utils.parseBooleanMandatory;
import static pl.evrelia.mbook.Utils.parseStringMandatory;

/**
 * The task's page view and the click listener for its buttons. Each Button built while parsing
 * gets this object as its listener, except buttons nested in a sound, which get the Sound view. A
 * static instance points at the task loaded most recently.
 */
public class Task extends RelativeLayout implements View.OnClickListener
{
    //PUBLIC
    public static final String NODE_FORMAT_VERSION = "formatVersion";
    public static final String NODE_PACKAGE_ID = "packageId";
    public static final String NODE_PACKAGE_VERSION = "packageVersion";

    //PRIVATE
    private static final String NODE_PROGRESS_BAR = "progress_bar";
    /**
     * Tag of the single root element of a task document; parseRoot rejects a document with none or
     * with more than one.
     */
    private static final String NODE_ROOT = "game";
    private static final String NODE_WIDTH = "width";
    private static final String NODE_HEIGHT = "height";
    private static final String NODE_WORDS = "words";
    private static final String NODE_SOUND = "sound";
    private static final String NODE_HELP = "help";
    private static final String NODE_CORRECT = "correct";
    private static final String NODE_POSITIVE = "positive";
    private static final String NODE_NEGATIVE = "negative";
    private static final String NODE_GROUP = "group";
    private static final String NODE_HIT = "hit";
    private static final String NODE_CHECKBOX = "checkbox";
    /**
     * Capitalised tag for the items in state files, which keeps them apart from the lower-case
     * droplist "item" children of task documents.
     */
    private static final String NODE_CAPITAL_ITEM = "Item";
    private static final String NODE_DROP_LIST = "droplist";
    private static final String NODE_PATH = "path";
    private static final String NODE_BACKGROUND_PROGRESS = "background_progress";
    private static final String NODE_HIT_AREA = "hitArea";
    private static final String NODE_BACKGROUND_NEGATIVE = "background_negative";
    private static final String NODE_BACKGROUND_POSITIVE = "background_positive";
    private static final String NODE_ALIGN = "align";
    private static final String NODE_SPRITE = "sprite";
    private static final String NODE_HOT_AREA = "hotArea";
    private static final String NODE_SPRITE_ID = "sprite_id";
    private static final String NODE_CORRECT_ID = "correct_id";
    /**
     * Same text as the top-level group tag. parseCrossword looks it up with getElementsByTagName
     * inside a crossword element, so the dispatcher in parseChildNodes never sees these nested
     * groups.
     */
    private static final String NODE_CROSSWORD_GROUP = "group";
    private static final String NODE_CROSSWORD_FIELD = "field";
    private static final String NODE_CROSSWORD = "crossword";
    private static final String NODE_BLANK = "blank";
    private static final String NODE_POINT2POINT = "point2point";
    private static final String NODE_SCROLL_AREA = "scrollArea";
    private static final String NODE_MULTIPLE = "multiple";
    private static final String NODE_BUTTON = "button";
    private static final String NODE_SLIDESHOW = "slideshow";
    private static final String NODE_IMAGE = "image";
    private static final String NODE_ITEM = "item";
    private static final String NODE_SCRIPT = "script";
    private static final String NODE_BACKGROUND = "background";
    /**
     * TaskState is the root of a single task's state file; TaskStates is the root of the merged
     * package file and holds one TaskState per task.
     */
    private static final String NODE_TASK_STATE = "TaskState";
    private static final String NODE_TASK_STATES = "TaskStates";
    private static final String NODE_PRODUCT_CODE = "productCode";
    private static final String NODE_TYPE = "type";
    private static final String NODE_ITEM_ID = "item_id";
    private static final String NODE_ID = "id";
    private static final String NODE_X = "x";
    private static final String NODE_Y = "y";
    private static final String NODE_BACKGROUND_PRESSED = "background_pressed";
    private static final String NODE_BUTTON_ID = "button_id";
    private static final String NODE_VALUE = "value";

    /**
     * Attribute names on TaskState and Item elements: the task id, and the state name that
     * NodeStateBean.State.valueOf reads back.
     */
    private static final String NODE_TASK_ID = "taskId";
    private static final String NODE_FIELD_STATE = "state";

    //fields
    private static final String FIELD_MAX_SPRITES_ALLOWED = "maxSpritesAllowed";
    private static final String FIELD_SHOW_PASS_NUMBERS = "show_pass_numbers";
    private static final String FIELD_TEXT_SIZE = "txtSize";
    private static final String FIELD_SPACING_HEIGHT = "vInterval";
    private static final String FIELD_SPACING_WIDTH = "hInterval";
    private static final String FIELD_FIELD_HEIGHT = "fieldHeight";
    private static final String FIELD_FIELD_WIDTH = "fieldWidth";
    private static final String FIELD_SRC = "src";
    private static final String FIELD_TARGET_POINT_ID = "target_point_id";
    private static final String FIELD_TARGET = "target";
    private static final String FIELD_GROUP_ID = "group_id";
    private static final String FIELD_POS = "pos";
    private static final String FIELD_PASS = "pass";
    private static final String FIELD_INPUT = "input";
    private static final String FIELD_DYNAMIC = "dynamic";

    /**
     * Root of the node tree. parseRoot sets it and clean() sets it back to null, and most instance
     * methods dereference it without a check.
     */
    private VisualNode rootNode;
    /**
     * Design width and height from the root element, passed to the root VisualNode as its size.
     */
    private double baseWidth;
    private double baseHeight;
    /**
     * Layout the root TaskView is built against, given to parseRoot and parseChildNodes as the
     * top-level parent.
     */
    private RelativeLayout parentLayout;

    /**
     * Shared drag surface: it receives hot areas, sprites and point images during parsing, and is
     * invalidated after button actions that change what is shown.
     */
    private DragView dragView;
    /**
     * Everything graded by check, hint and restart. Filled at the end of init() and cleared only
     * by clean(), so a second init() without clean() would add to it.
     */
    Vector<Checkable> checkables = new Vector<Checkable>();
    /**
     * Blank fields in the order FieldSortHelper gives them, used by getNextFocusableBlankNode to
     * move focus.
     */
    Vector<BlankNode> blankNodes = new Vector<BlankNode>();

    /**
     * Source of generated ids. It restarts at zero for each task, so the same document yields the
     * same ids on every load, and state saved by node id finds its nodes again.
     */
    private int autoIdCounter;
    /**
     * Help nodes, matched by their button id when a dialog button is clicked.
     */
    private Vector<HelpNode> helpNodes = new Vector<HelpNode>();
    /**
     * These two flags become the task-level state ("hint" or "checked") written by
     * saveStateForNodes.
     */
    private boolean solutionVisible;
    private boolean checked;
    /**
     * Set by init() and cleared by clean(); getInstance() returns null outside that window.
     */
    private static Task instance;

    /**
     * Suffix shared by per-task state files and the merged file; generateStateFile selects files
     * by it.
     */
    private static final String STATE_FILE_EXTENSION = ".bin.state";

    /**
     * Read from the manifest when the view is built; in this class they appear in a log line when
     * state is loaded.
     */
    private String packageId;
    private String packageVersion;
    private String formatVersion;

    /**
     * Builds only the empty container. No task is loaded until init() is called with an asset
     * path.
     */
    public Task(Context context, RelativeLayout parentLayout, DragView dragView)
    {
        super(context);
        this.parentLayout = parentLayout;
        this.dragView = dragView;
        packageId = SplashActivity.getManifestParameter(NODE_PACKAGE_ID);
        packageVersion = SplashActivity.getManifestParameter(NODE_PACKAGE_VERSION);
        formatVersion = SplashActivity.getManifestParameter(NODE_FORMAT_VERSION);
    }

    /**
     * Null before the first init() and after clean().
     */
    public static Task getInstance()
    {
        return instance;
    }

    /**
     * Path format: [filesDir]/[packageId][taskId].bin.state
     */
    public static String getSingleTaskStateFilePath(Context c, String id)
    {
        // With files dir "/files", manifest package id "pkg" and task id "t1", this yields
        // "/files/pkgt1.bin.state". No separator goes between the package id and the task id.
        return getTaskStateFilePrePath(c) + getTaskStateFileName(SplashActivity.getManifestParameter(NODE_PACKAGE_ID)) + id + getTaskStateFileExtension();
    }

    public static String getTaskStateFilePath(Context c)
    {
        // Merged-file path for the package id given in the manifest.
        return getTaskStateFilePath(c, SplashActivity.getManifestParameter(NODE_PACKAGE_ID));
    }

    public static String getTaskStateFilePath(Context c, String packageID)
    {
        // The merged file has no task id in its name: package "pkg" gives ".../pkg.bin.state".
        return getTaskStateFilePrePath(c) + getTaskStateFileName(packageID) + getTaskStateFileExtension();
    }

    public static String getTaskStateFilePrePath(Context c)
    {
        // The trailing slash is required because callers append the file name directly.
        return c.getFilesDir().getAbsolutePath() + "/";
    }

    public static String getTaskStateFileName(String packageID)
    {
        // The state file name prefix is the package id itself; generateStateFile strips this
        // prefix to recover task ids.
        return packageID;
    }

    public static String getTaskStateFileExtension()
    {
        return STATE_FILE_EXTENSION;
    }

    /**
     * Saves the current task's answers, then empties every list and flag so the next init() starts
     * fresh. It runs at the start of init() and can also be called on its own.
     */
    public void clean()
    {
        if (rootNode != null)
        {
            // The save has to come before rootNode is cleaned and nulled, because
            // saveStateForNodes walks the tree and names the file after the root id.
            saveStateForNodes();
        }

        // Resetting the counter makes auto ids start at "0" again for the next document.
        autoIdCounter = 0;
        solutionVisible = false;
        checked = false;

        if (checkables != null)
        {
            checkables.clear();
        }
        if (blankNodes != null)
        {
            blankNodes.clear();
        }
        if (dragView != null)
        {
            dragView.clean();
        }

        if (helpNodes != null)
        {
            helpNodes.clear();
        }
        if (rootNode != null)
        {
            rootNode.clean();
            rootNode = null;
        }
        instance = null;
    }

    /**
     * Merges all single task state files into one xml file
     * @throws Exception
     */
    public static void generateStateFile(final Context c, final String packageId, String packageVersion, String formatVersion) throws Exception
    {
        // Rebuilds the merged file from scratch. Each per-task file that has at least one item
        // becomes one TaskState child, and the result is written only if at least one task
        // qualified.
        Utils.log("Task: generateStateFile: start");
        File stateFile = new File(getTaskStateFilePath(c));
        if (stateFile.exists())
        {
            // The merged file is removed first because its own name also starts with the package
            // id and ends with the extension, so the listing below would otherwise pick it up.
            stateFile.delete();
        }
        String dirPath = getTaskStateFilePrePath(c);
        File dir = new File(dirPath);
        // Keeps only files named package id + something + extension. For package "pkg" this
        // matches "pkgt1.bin.state".
        File[] files = dir.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                return filename.startsWith(getTaskStateFileName(packageId)) && filename.endsWith(getTaskStateFileExtension());
            }
        });
        // With no matching files, nothing is written, and the old merged file stays deleted.
        if (files.length != 0)
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element taskStateRootElement = doc.createElement(NODE_TASK_STATES);
            taskStateRootElement.setAttribute(NODE_PACKAGE_ID, packageId);
            taskStateRootElement.setAttribute(NODE_PACKAGE_VERSION, packageVersion);
            taskStateRootElement.setAttribute(NODE_FORMAT_VERSION, formatVersion);
            // The product code comes from SplashActivity rather than from the parameters.
            taskStateRootElement.setAttribute(NODE_PRODUCT_CODE, SplashActivity.productCode);
            doc.appendChild(taskStateRootElement);

            // count tracks how many tasks were added; newest holds the latest modification time
            // among their files.
            int count = 0;
            long newest = 0;

            for (File file : files)
            {
                String filename = file.getName();
                int indexOfPostfix = filename.indexOf(getTaskStateFileExtension());
                if (indexOfPostfix != -1)
                {
                    // Example: "pkgt1.bin.state" becomes "pkgt1" here, and then "t1" once the
                    // package prefix is removed below.
                    String taskId = filename.substring(0, indexOfPostfix);
                    if (taskId.indexOf(getTaskStateFileName(packageId)) == 0)
                    {
                        taskId = taskId.substring(getTaskStateFileName(packageId).length());
                        Utils.log("TaskID found:" + taskId);

                        TaskStateTable stateTable = null;
                        try
                        {
                            // loadState handles its own errors and returns an empty table, so a
                            // broken file simply contributes nothing.
                            stateTable = loadState(c, taskId);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // A table whose task-level state is set but that holds no items is left
                        // out, because size() counts only the items.
                        if (stateTable != null && stateTable.size() != 0)
                        {
                            Element taskStateFound = doc.createElement(NODE_TASK_STATE);
                            taskStateRootElement.appendChild(taskStateFound);
                            taskStateFound.setAttribute(NODE_TASK_ID, taskId);
                            // The same layout saveState writes for one task: taskId and state on
                            // TaskState, then an Item with id, value and state for each node.
                            String cstate = stateTable.getTaskState().toString();
                            taskStateFound.setAttribute(NODE_FIELD_STATE, cstate);
                            for (NodeStateBean nsb : stateTable.values())
                            {
                                Element item = doc.createElement(NODE_CAPITAL_ITEM);
                                item.setAttribute(NODE_ID, nsb.getId());
                                item.setAttribute(NODE_VALUE, nsb.getValue());
                                item.setAttribute(NODE_FIELD_STATE, nsb.getState().toString());
                                taskStateFound.appendChild(item);
                            }
                            newest = Math.max(newest, file.lastModified());
                            count++;
                        }
                    }
                }
            }

            // When every file was empty or unreadable, no merged file is created.
            if (count != 0)
            {
                // Serialising the element rather than the Document means the output has no XML
                // declaration line.
                String eString = getStringFromNode(taskStateRootElement);
                FileOutputStream fos = null;
                File f = new File(getTaskStateFilePath(c));
                if (f.exists())
                {
                    f.delete();
                }
                try
                {
                    fos = new FileOutputStream(new File(getTaskStateFilePath(c)));
                    String UTF8 = "utf8";
                    int BUFFER_SIZE = 8192;
                    // Written as UTF-8 to match readStringFromInputStream, which decodes as UTF-8.
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, UTF8), BUFFER_SIZE);
                    bw.write(eString);
                    bw.close();
                }
                finally
                {
                    try
                    {
                        // If the stream never opened, fos is null and the resulting exception is
                        // swallowed here, so any exception from the write itself still propagates.
                        fos.close();
                    }
                    catch (Exception ignored)
                    {

                    }
                }
                // the merged file carries the date of the newest task state, for the sync to compare
                f.setLastModified(newest);
                // Despite the "saveState" text, this marks the end of the merge.
                Utils.log("Task: saveState: end");
            }
        }
    }

    public static TaskStateTable loadState(Context c, String taskId)
    {
        // Returned even on failure. The table stays empty when the file is missing, cannot be
        // parsed or belongs to another task id.
        TaskStateTable stateTable = new TaskStateTable();
        Utils.log("Task: loadState: start");
        try
        {
            String stateFilePath = getSingleTaskStateFilePath(c, taskId);
            Utils.log("Task: loadState: start: settings file exists?:" + stateFilePath + "  " + new File(stateFilePath).exists());
            // A missing file throws FileNotFoundException here, which the catch below reduces to a
            // stack trace.
            Document doc = getDocumentFromXMLInputStream(new FileInputStream(stateFilePath));
            NodeList root = doc.getElementsByTagName(NODE_TASK_STATE);
            // The file must contain exactly one TaskState element; zero or several are treated as
            // a parse error.
            if (root == null || root.getLength() == 0)
            {
                throw new TaskParseException("Can't find task state root node!");
            }

            if (root.getLength() > 1)
            {
                throw new TaskParseException("Found more than one task state root nodes!");
            }
            Element taskState = (Element) root.item(0);
            Utils.log("Task: loadState: taskState:" + taskState);
            // Both attributes are mandatory, and a missing one throws through to the catch.
            String taskIdFromXML = parseStringMandatory(taskState, NODE_TASK_STATE, NODE_TASK_ID);
            String taskStateFromXML = parseStringMandatory(taskState, NODE_TASK_STATE, NODE_FIELD_STATE);
            Utils.log("Task: loadState: id" + taskIdFromXML + " state:" + taskStateFromXML);

            //check if task id is present in node - if not, then a task has no state.
            if (taskIdFromXML.compareTo(taskId) == 0)
            {
                Utils.log("Task: loadState: found Task State!");
                // An unknown state name makes valueOf throw before any item is read, so the table
                // is returned with no items.
                stateTable.setTaskState(NodeStateBean.State.valueOf(taskStateFromXML));
                NodeList taskStateItems = taskState.getElementsByTagName(NODE_CAPITAL_ITEM);
                Utils.log("Task: loadState: found Task State!: taskStateItems:" + taskStateItems);
                Utils.log("Task: loadState: found Task State!: taskStateItems.length:" + taskStateItems.getLength());
                // If an item lacks an attribute, the exception ends the loop, and the items
                // already put remain in the returned table.
                for (int j = 0; j < taskStateItems.getLength(); j++)
                {
                    Element taskStateItem = (Element) taskStateItems.item(j);
                    String taskStateItemId = parseStringMandatory(taskStateItem, NODE_CAPITAL_ITEM, NODE_ID);
                    String taskStateItemValue = parseStringMandatory(taskStateItem, NODE_CAPITAL_ITEM, NODE_VALUE);
                    String taskStateItemState = parseStringMandatory(taskStateItem, NODE_CAPITAL_ITEM, NODE_FIELD_STATE);
                    NodeStateBean nsb = new NodeStateBean(taskStateItemId, taskStateItemValue, taskStateItemState);
                    Utils.log("Task: loadState: found Task State!: item Id:" + taskStateItemId + " value:" + taskStateItemValue + " state:" + taskStateItemState);
                    // Items are keyed by their id, the same key loadStateForNodes uses to look up
                    // each node.
                    stateTable.put(taskStateItemId, nsb);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Utils.log("Task: loadState: end " + stateTable.size());
        return stateTable;
    }

    /**
     * Each TaskState in the merged file is written to its own per-task file through saveState. The
     * root must carry productCode, packageId, packageVersion and formatVersion, or nothing is split. These
     * values are only logged. An error stops the rest of the split; files already written remain.
     */
    public static void splitStateFileIntoSmallerOnes(final Context c, String path)
    {
        // Unlike loadState, this reads TaskStates roots, the format generateStateFile writes.
        Utils.log("Task: splitStateFileIntoSmallerOnes: start:" + path);
        try
        {

            Utils.log("Task: splitStateFileIntoSmallerOnes: start: settings file exists?:" + new File(path).exists());
            Document doc = getDocumentFromXMLInputStream(new FileInputStream(path));
            NodeList root = doc.getElementsByTagName(NODE_TASK_STATES);
            if (root == null || root.getLength() == 0)
            {
                throw new TaskParseException("Can't find task state root node!");
            }

            if (root.getLength() > 1)
            {
                throw new TaskParseException("Found more than one task state root nodes!");
            }
            final Element e = (Element) root.item(0);
            // All four attributes are mandatory, so a merged file missing any of them throws
            // before a single task is split.
            String productCodeFromXML = parseStringMandatory(e, NODE_TASK_STATES, NODE_PRODUCT_CODE);
            String packageIdFromXML = parseStringMandatory(e, NODE_TASK_STATES, NODE_PACKAGE_ID);
            String packageVersionFromXML = parseStringMandatory(e, NODE_TASK_STATES, NODE_PACKAGE_VERSION);
            String formatVersionFromXML = parseStringMandatory(e, NODE_TASK_STATES, NODE_FORMAT_VERSION);
            Utils.log("Task: splitStateFileIntoSmallerOnes: values from root: productCodeFromXML:" + productCodeFromXML +
                    " packageIdFromXML:" + packageIdFromXML +
                    " packageVersionFromXML:" + packageVersionFromXML +
                    " formatVersionFromXML:" + formatVersionFromXML);

            // getElementsByTagName also finds TaskState elements nested deeper, but the merged
            // format has them directly under the root.
            NodeList taskStates = e.getElementsByTagName(NODE_TASK_STATE);
            Utils.log("Task: splitStateFileIntoSmallerOnes: taskStates count:" + taskStates.getLength());
            for (int i = 0; i < taskStates.getLength(); i++)
            {


                // A fresh table per task, so items from one task never leak into the next one's
                // file.
                TaskStateTable stateTable = new TaskStateTable();
                Element taskState = (Element) taskStates.item(i);
                Utils.log("Task: splitStateFileIntoSmallerOnes: taskState:" + taskState);
                String taskIdFromXML = parseStringMandatory(taskState, NODE_TASK_STATE, NODE_TASK_ID);
                String taskStateFromXML = parseStringMandatory(taskState, NODE_TASK_STATE, NODE_FIELD_STATE);
                Utils.log("Task: loadState: id" + taskIdFromXML + " state:" + taskStateFromXML);

                Utils.log("Task: loadState: found Task State!");
                // An unknown state name throws and stops the whole split; earlier tasks are
                // already on disk.
                stateTable.setTaskState(NodeStateBean.State.valueOf(taskStateFromXML));
                NodeList taskStateItems = taskState.getElementsByTagName(NODE_CAPITAL_ITEM);
                Utils.log("Task: loadState: found Task State!: taskStateItems:" + taskStateItems);
                Utils.log("Task: loadState: found Task State!: taskStateItems.length:" + taskStateItems.getLength());
                for (int j = 0; j < taskStateItems.getLength(); j++)
                {
                    Element taskStateItem = (Element) taskStateItems.item(j);
                    String taskStateItemId = parseStringMandatory(taskStateItem, NODE_CAPITAL_ITEM, NODE_ID);
                    String taskStateItemValue = parseStringMandatory(taskStateItem, NODE_CAPITAL_ITEM, NODE_VALUE);
                    String taskStateItemState = parseStringMandatory(taskStateItem, NODE_CAPITAL_ITEM, NODE_FIELD_STATE);
                    NodeStateBean nsb = new NodeStateBean(taskStateItemId, taskStateItemValue, taskStateItemState);
                    Utils.log("Task: loadState: found Task State!: item Id:" + taskStateItemId + " value:" + taskStateItemValue + " state:" + taskStateItemState);
                    stateTable.put(taskStateItemId, nsb);
                }
                // The per-task file name is built from the manifest package id, not from the
                // packageId read from the root above.
                saveState(stateTable, c, taskIdFromXML);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Utils.log("Task: splitStateFileIntoSmallerOnes: end ");
    }

    public static void saveState(TaskStateTable stateTable, Context c, String taskId) throws Exception
    {
        // Reuses the TaskState element of an existing file when it parses cleanly; otherwise it
        // builds a new document. Children are always replaced, then the element is rewritten to
        // disk. Exceptions from building or writing the new file propagate to the caller.
        Utils.log("Task: saveState: start");
        InputStream is = null;
        Element taskStateRootElement = null;
        String stateFilePath = getSingleTaskStateFilePath(c, taskId);
        Document doc;
        try
        {
            is = new FileInputStream(stateFilePath);
            doc = getDocumentFromXMLInputStream(is);
            NodeList root = doc.getElementsByTagName(NODE_TASK_STATE);
            if (root == null || root.getLength() == 0)
            {
                throw new TaskParseException("Can't find task state root node!");
            }

            if (root.getLength() > 1)
            {
                throw new TaskParseException("Found more than one task state root nodes!");
            }
            taskStateRootElement = (Element) root.item(0);
        }
        catch (Exception e)
        {
            // A missing or broken file is not an error here; the null document makes the code
            // below start a new one.
            e.printStackTrace();
            doc = null;
        }
        finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }
            }
            catch (Exception ignored)
            {

            }
        }

        // A new document has a bare TaskState root that the code below fills in.
        if (doc == null || taskStateRootElement == null)
        {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            taskStateRootElement = doc.createElement(NODE_TASK_STATE);
            doc.appendChild(taskStateRootElement);
        }

        Element taskStateFound = taskStateRootElement;
        Utils.log("Task: saveState: found state: " + taskStateFound);

        //cleanup
        while (taskStateFound.getChildNodes().getLength() > 0)
        {
            taskStateFound.removeChild(taskStateFound.getFirstChild());
        }

        taskStateFound.setAttribute(NODE_TASK_ID, taskId);
        String cstate = stateTable.getTaskState().toString();
        taskStateFound.setAttribute(NODE_FIELD_STATE, cstate);
        for (NodeStateBean nsb : stateTable.values())
        {
            Element item = doc.createElement(NODE_CAPITAL_ITEM);
            item.setAttribute(NODE_ID, nsb.getId());
            item.setAttribute(NODE_VALUE, nsb.getValue());
            item.setAttribute(NODE_FIELD_STATE, nsb.getState().toString());
            taskStateFound.appendChild(item);
        }

        // Only the element is serialised, so per-task files have no XML declaration, as in the
        // merged file.
        String eString = getStringFromNode(taskStateRootElement);
        FileOutputStream fos = null;
        File f = new File(stateFilePath);
        // The old file is deleted before being rewritten. If writing then fails, the task has no
        // state file until the next save.
        if (f.exists())
        {
            f.delete();
        }
        try
        {
            fos = new FileOutputStream(new File(stateFilePath));
            String UTF8 = "utf8";
            int BUFFER_SIZE = 8192;
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, UTF8), BUFFER_SIZE);
            bw.write(eString);
            bw.close();
        }
        finally
        {
            try
            {
                // Any exception from close, including the one when the stream was never opened, is
                // swallowed so the original write error propagates.
                fos.close();
            }
            catch (Exception ignored)
            {

            }
        }
        Utils.log("Task: saveState: end");
    }


    /*
     * Converts a Node into a String
     */
    public static String getStringFromNode(org.w3c.dom.Node root) throws IOException
    {
        // Recursive hand-written serialiser. Text is escaped, each attribute is written in double
        // quotes, and elements always get an explicit closing tag, never a self-closing one.
        // Example: a TaskState element with taskId "t1" and no children becomes <TaskState
        // taskId="t1" ></TaskState>, with the extra spaces coming from the separators below.
        StringBuilder result = new StringBuilder();

        if (root.getNodeType() == org.w3c.dom.Node.TEXT_NODE)
        {
            result.append(escapeXml(root.getNodeValue()));
        }
        else
        {
            // Only a Document node gets the declaration. Any other node starts an element tag
            // built from its name and attributes.
            if (root.getNodeType() != org.w3c.dom.Node.DOCUMENT_NODE)
            {
                StringBuffer attrs = new StringBuffer();
                for (int k = 0; k < root.getAttributes().getLength(); k++)
                {
                    // Each attribute is preceded and followed by a space, so tags carry extra
                    // whitespace that XML parsers accept.
                    attrs.append(" ").append(root.getAttributes().item(k).getNodeName()).append("=\"").append(escapeXml(root.getAttributes().item(k).getNodeValue())).append("\" ");
                }
                result.append("<").append(root.getNodeName()).append(" ").append(attrs).append(">");
            }
            else
            {
                result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            }

            // recurse
            NodeList nodes = root.getChildNodes();
            // Children are serialised in document order and appended in between the opening and
            // closing tags.
            for (int i = 0, j = nodes.getLength(); i < j; i++)
            {
                org.w3c.dom.Node node = nodes.item(i);
                result.append(getStringFromNode(node));
            }

            if (root.getNodeType() != org.w3c.dom.Node.DOCUMENT_NODE)
            {
                result.append("</").append(root.getNodeName()).append(">");
            }
        }

        return result.toString();
    }

    // escapes characters that would break the written xml
    private static String escapeXml(String s)
    {
        if (s == null)
        {
            // Null passes through unchanged so callers need no null check before escaping.
            return null;
        }
        // "&" must be replaced first; otherwise the "&" inside the "&lt;", "&gt;" and "&quot;"
        // added afterwards would be escaped again. Apostrophes are left alone because attribute
        // values are always written in double quotes.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String clearXMLString(String s)
    {
        Utils.log("Task: clearXMLString: BEFORE==================================================");
        Utils.log(s);
        // Whitespace is normalised before parsing. The steps remove comments, turn line breaks and
        // tabs into spaces, squeeze runs of spaces into one, and drop a lone space between tags.
        // Example: "<a>\n  <b/>\n</a>" becomes "<a>   <b/> </a>", then "<a> <b/> </a>", then
        // "<a><b/></a>". Elements are then left with no whitespace text children, which the casts
        // to Element in the parse methods depend on. Text content is changed too: "a  b" becomes
        // "a b".
        String s1 = s.replaceAll("(?s)<!--.*?-->", "");
        String s2 = s1.replaceAll("(\r\n|\n)", " ");
        String s3 = s2.replaceAll("[\\n\\t ]", " ");
        String s4 = s3.replaceAll("( )+", " ");
        // A text body made only of whitespace disappears as well. For example, <correct>
        // </correct> becomes <correct></correct>, which has no first child.
        String s5 = s4.replaceAll("> <", "><");
        Utils.log("Task: clearXMLString: AFTER==================================================");
        Utils.log(s5);
        return s5;
    }

    private static String readStringFromInputStream(InputStream inputStream) throws TaskParseException
    {
        Utils.log("Task: readStringFromInputStream: START==================================================");
        int c;
        // Reads the whole stream one character at a time through a buffer, decoding it as UTF-8.
        StringBuffer sb = new StringBuffer();
        try
        {
            String UTF8 = "utf8";
            int BUFFER_SIZE = 8192;
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, UTF8), BUFFER_SIZE);
            while ((c = br.read()) != -1)
            {
                sb.append((char) c);
            }
        }
        catch (Exception ioe)
        {
            // Any read or decoding failure is turned into the task parse exception, so callers
            // deal with one exception type.
            throw new TaskParseException("IO Exception while reading xml source: " + ioe.getMessage());
        }
        Utils.log("Task: readStringFromInputStream: END==================================================");
        return sb.toString();
    }

    private static Document getDocumentFromXMLInputStream(InputStream is) throws TaskParseException
    {
        Document doc;
        try
        {
            // The stream is read fully into a string, cleaned, and then re-encoded as UTF-8 bytes
            // for the DOM parser.
            String s = clearXMLString(readStringFromInputStream(is));
            ByteArrayInputStream encXML;
            try
            {
                encXML = new ByteArrayInputStream(s.getBytes("UTF8"));
            }
            catch (Exception e)
            {
                throw new TaskParseException(e.getMessage());
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Comments are already removed by clearXMLString; ignoring them here also covers any
            // the regex did not match.
            dbf.setIgnoringComments(true);
            dbf.setIgnoringElementContentWhitespace(true);
            // do not resolve external entities where the parser supports it
            try
            {
                // A parser that does not know these features throws ParserConfigurationException,
                // which is ignored, so parsing still continues.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException ignored)
            {

            }
            DocumentBuilder db;
            try
            {
                db = dbf.newDocumentBuilder();
            }
            catch (ParserConfigurationException pce)
            {
                throw new TaskParseException("Error creating new DocumentBuilder: " + pce.getMessage());
            }

            try
            {
                // Parse failures from I/O and from SAX are both rethrown as TaskParseException
                // with the original message.
                doc = db.parse(encXML);
            }
            catch (IOException ioe)
            {
                throw new TaskParseException("IO Exception while parsing xml source: " + ioe.getMessage());

            }
            catch (SAXException se)
            {
                throw new TaskParseException("SAXException while parsing xml source: " + se.getMessage());
            }

            // Merges adjacent text nodes, so an answer's text is read whole from getFirstChild().
            doc.getDocumentElement().normalize();
        }
        finally
        {
            try
            {
                // The caller's stream is closed in every case, whether parsing succeeded or
                // failed.
                is.close();
            }
            catch (IOException ignored)
            {

            }
        }
        return doc;
    }

    /**
     * Null before init() and after clean().
     */
    public VisualNode getRootNode()
    {
        return rootNode;
    }

    public void init(String taskPath) throws TaskParseException, IOException
    {
        // Builds the whole task from the asset in a fixed order. Parsing comes first; then sprite
        // replication for multi-use sprites, group typing, the links from groups, points and
        // correctables to their Correct views, and finally collection of the checkables and
        // blanks. Restoring saved answers is a separate step, loadStateForNodes, which needs this
        // to have finished.
        log("Creating new Task for path:" + taskPath);
        // clean() comes first so the previous task's state is saved under its own id before autoIdCounter
        // and the node lists reset. instance is set afterwards because clean() sets it to null.
        clean();
        instance = this;
        // Assets are stored flat, so slashes become underscores. "tasks/t1/task.xml" is opened as
        // "tasks_t1_task.xml", and the base path for relative resources becomes "tasks/t1/".
        InputStream is = Utils.getAsset(getContext(), taskPath.replaceAll("/", "_"));
        int index = taskPath.lastIndexOf("/");
        if (index != -1)
        {
            Utils.setBasePath(taskPath.substring(0, index + 1));
        }
        else
        {
            Utils.setBasePath("");
        }

        Document doc = getDocumentFromXMLInputStream(is);
        // parseRoot also sets rootNode, baseWidth and baseHeight as side effects.
        Element rootElement = parseRoot(NODE_ROOT, doc.getElementsByTagName(NODE_ROOT), parentLayout, dragView);
        NodeList childNodes = rootElement.getChildNodes();
        // The root's view acts as the parent layout for the top-level elements, and this Task is
        // their click listener.
        parseChildNodes(rootNode, childNodes, rootNode.getView(), dragView, this);
        Vector<Sprite> sprites = new Vector<Sprite>();
        log("getSprites -------------------");
        getSprites(rootNode, sprites);
        log("dragView -------------------");
        Vector<HotArea> hotAreas = new Vector<HotArea>();
        log("getHotAreas -------------------");
        getHotAreas(rootNode, hotAreas, "");
        int hotAreasCount = hotAreas.size();
        log("hotAreas.size() ------------------- " + hotAreas.size());
        // Each multiple sprite gets one copy per hot area beyond the first. With 3 hot areas, 2
        // replicas are made, giving 3 identical sprites; with 0 or 1 hot areas none are made. The
        // loop runs over the earlier list, which the replicas do not join.
        for (Sprite spr : sprites)
        {
            SpriteNode sn = spr.getNode();
            if (sn.isMultiple())
            {
                for (int i = 0; i < hotAreasCount - 1; i++)
                {
                    log("will replicate ------------------- " + sn.getId());
                    sn.replicate();
                }
            }
        }
        log("clean and get the list of sprites again -------------------");
        // The list is rebuilt so that the replicas created above are handed to the drag view too.
        sprites.removeAllElements();
        getSprites(rootNode, sprites);


        log("dragView -------------------");
        // Hot areas are handed over before sprites.
        dragView.applyHotAreas(hotAreas);
        dragView.applySprites(sprites);

        Vector<GeneralGroupNode> groupNodes = new Vector<GeneralGroupNode>();
        log("getGroups -------------------");
        getGeneralGroups(rootNode, groupNodes);

        Vector<Correct> correctNodes = new Vector<Correct>();
        log("getCorrects -------------------");
        getCorrects(rootNode, correctNodes);

        Vector<HitNode> hitNodes = new Vector<HitNode>();
        log("getHits -------------------");
        getHits(rootNode, hitNodes);

        log("apply hit nodes -------------------");
        // A group is marked as a hit group when any hit node names it. The checkbox pass below
        // runs afterwards, so a group named by both kinds gets setShouldBe with the checkbox class
        // last.
        for (GeneralGroupNode g : groupNodes)
        {
            String id = g.getId();
            for (HitNode h : hitNodes)
            {
                if (h.getGroupId().compareTo(id) == 0)
                {
                    g.setShouldBe(HitGroupNode.class);
                }
            }
        }

        Vector<CheckboxNode> checkboxNodes = new Vector<CheckboxNode>();
        log("getCheckboxes -------------------");
        getCheckboxes(rootNode, checkboxNodes);

        log("apply checkbox nodes -------------------");
        for (GeneralGroupNode g : groupNodes)
        {
            String id = g.getId();
            for (CheckboxNode h : checkboxNodes)
            {
                if (h.getGroupId().compareTo(id) == 0)
                {
                    g.setShouldBe(CheckboxGroupNode.class);
                }
            }
        }

        // Each group replaces itself in the tree with a node of the marked type, so the typed
        // groups have to be found by walking the tree again afterwards.
        for (GeneralGroupNode g : groupNodes)
        {
            g.replaceMeWithTyped();
        }

        // The vector is not cleared, so the second walk appends to the first walk's entries; the
        // id lookup below takes the first group whose id matches.
        getGeneralGroups(rootNode, groupNodes);
        Vector<CheckboxGroupNode> checkboxGroupNodes = new Vector<CheckboxGroupNode>();
        getCheckboxGroups(rootNode, checkboxGroupNodes);
        // Each checkbox group receives the checkboxes whose group attribute equals its id, in tree
        // order.
        for (CheckboxGroupNode g : checkboxGroupNodes)
        {
            String id = g.getId();
            for (CheckboxNode h : checkboxNodes)
            {
                if (h.getGroupId().compareTo(id) == 0)
                {
                    g.addElement(h);
                }
            }
        }

        Vector<HitGroupNode> hitGroupNodes = new Vector<HitGroupNode>();
        getHitGroups(rootNode, hitGroupNodes);
        // Hit groups are filled the same way from hit nodes.
        for (HitGroupNode g : hitGroupNodes)
        {
            String id = g.getId();
            for (HitNode h : hitNodes)
            {
                if (h.getGroupId().compareTo(id) == 0)
                {
                    g.addElement(h);
                }
            }
        }

        //point to point
        Vector<SourcePointNode> sourcePointNodes = new Vector<SourcePointNode>();
        log("getSourcePointNodes -------------------");
        getSourcePointNodes(rootNode, sourcePointNodes);
        //link source points group and correct id with group nodes
        for (SourcePointNode cr : sourcePointNodes)
        {
            String groupId = cr.getGroupId();
            if (groupId != null)
            {
                for (GeneralGroupNode g : groupNodes)
                {
                    if (groupId.compareTo(g.getId()) == 0)
                    {
                        cr.setCorrectId(g.getCorrectId());
                        break;
                    }
                }
            }
        }

        Vector<Correctable> correctables = new Vector<Correctable>();
        log("getCorrectables -------------------");
        getCorrectables(rootNode, correctables);
        //append corrects
        for (Correctable cr : correctables)
        {
            String correctId = cr.getCorrectId();
            if (correctId != null)
            {
                for (Correct cn : correctNodes)
                {
                    if (correctId.compareTo(cn.getNode().getId()) == 0)
                    {
                        cr.setCorrect(cn);
                        break;
                    }
                }
            }
        }

        log("getCheckables -------------------");
        // Collected last, after replication and group replacement, so the lists refer to the final
        // nodes.
        getCheckables(rootNode, checkables);
        getBlankNodes(rootNode, blankNodes);

        //sort blank fields
        FieldSortHelper<BlankNode> fsh = new FieldSortHelper<BlankNode>();
        // The sorted order is the order getNextFocusableBlankNode walks.
        fsh.sortFields(blankNodes);
    }

    public BlankNode getNextFocusableBlankNode(BlankNode currentFocusable)
    {
        // Returns the first unlocked blank after the current one in sorted order. Example: with
        // [A, B locked, C] and current A, the result is C. The result is null when the current
        // node is not in the list, is last, or only locked blanks follow it.
        int index = blankNodes.indexOf(currentFocusable);
        BlankNode node;
        if (index == -1)
        {
            node = null;
        }
        else if (index == blankNodes.size() - 1)
        {
            node = null;
        }
        else
        {
            for (int i = index + 1; i < blankNodes.size(); i++)
            {
                node = blankNodes.elementAt(i);
                if (!node.isLocked())
                {
                    return node;
                }
            }
            return null;
        }
        return node;
    }

    public void loadStateForNodes()
    {
        // Restores the answers saved for this task id. Nodes with no stored entry keep their
        // current state. Needs init() to have run, since it walks rootNode.
        log("Task: loadStateForNodes() start");
        String taskId = rootNode.getId();
        String stateFilePath = getSingleTaskStateFilePath(getContext(), taskId);

        Utils.log("Task: loadState: start: packageId:" + packageId + " packageVersion:" + packageVersion + " formatVersion:" + formatVersion + " stateFilePath:" + stateFilePath + " taskId:" + taskId);

        // Errors never surface here; a missing or unreadable file gives an empty table and nothing
        // is restored.
        TaskStateTable state = loadState(getContext(), taskId);

        Vector<Node> nodes = new Vector<Node>();
        getNodes(rootNode, nodes);
        for (Node n : nodes)
        {
            log("Task: loadStateForNodes() node:" + n.getId());
            if (n != null)
            {
                NodeStateBean nsb = state.get(n.getId());
                if (nsb != null)
                {
                    log("Task: saveStateForNodes() setting state! " + nsb + " for " + n.getId());
                    n.setState(nsb);
                }
            }
        }
        // After the node states are restored, the task-level state is replayed: checked re-runs
        // grading, and hint marks the solution as shown (the nodes' hint states already show it and
        // keep the stored answers). This must come after setState so grading sees the restored values.
        if (state.getTaskState() == NodeStateBean.State.checked)
        {
            checkTask();
        }
        else if (state.getTaskState() == NodeStateBean.State.hint)
        {
            solutionVisible = true;
            // Only the check button is hidden. The answers on screen come from the restored node
            // states, and showAnswer is not called.
            hideButton(rootNode, ButtonNode.ButtonTypes.check);
        }
        log("Task: loadStateForNodes() end");
    }

    private void saveStateForNodes()
    {
        // Collects every node's non-null state by id, adds the task-level state, and writes the
        // per-task file. Any failure is only printed, so clean() always finishes.
        log("Task: saveStateForNodes() start");
        try
        {
            TaskStateTable state = new TaskStateTable();
            Vector<Node> nodes = new Vector<Node>();
            getNodes(rootNode, nodes);
            for (Node n : nodes)
            {
                log("Task: saveStateForNodes() node:" + n.getId());
                NodeStateBean nsb = n.getState();
                if (nsb != null)
                {
                    log("Task: saveStateForNodes() adding!");
                    state.put(n.getId(), nsb);
                }
            }

            // These strings must match NodeStateBean.State constant names, because valueOf
            // converts them. "hint" wins over "checked": a task both checked and showing the
            // solution is saved as hint, and on reload checked is not set again.
            String cstate = "normal";
            if (solutionVisible)
            {
                cstate = "hint";
            }
            else if (checked)
            {
                cstate = "checked";
            }
            state.setTaskState(NodeStateBean.State.valueOf(cstate));
            saveState(state, getContext(), rootNode.getId());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        log("Task: saveStateForNodes() end");
    }

    public void layoutHorizontal()
    {
        // When a drag view exists, it is pointed at the root TaskView and any open help overlay is
        // dropped before the layout changes; without one, only the layout runs.
        if (dragView != null)
        {
            dragView.setTaskView((TaskView) rootNode.getView());
            ((TaskView) rootNode.getView()).setHelp(null);
        }
        ((TaskView) rootNode.getView()).layoutHorizontal();
    }

    public void layoutVertical()
    {
        // Same steps as layoutHorizontal, ending in the vertical layout.
        if (dragView != null)
        {
            dragView.setTaskView((TaskView) rootNode.getView());
            ((TaskView) rootNode.getView()).setHelp(null);
        }
        ((TaskView) rootNode.getView()).layoutVertical();
    }

    public void stopSounds()
    {
        // Every Sound view in the tree is stopped, including sounds inside scroll areas.
        for (Sound s : getSounds())
        {
            s.stopPlayback();
        }
    }

    /**
     * Pre-order, depth-first: the node itself, then each child's subtree. The root is included, so
     * its state is saved under its own id too.
     */
    private void getNodes(Node n, Vector<Node> v)
    {
        v.add(n);
        for (Node nn : n.getChildren())
        {
            getNodes(nn, v);
        }
    }

    private Vector<Sound> getSounds()
    {
        Vector<Sound> sounds = new Vector<Sound>();
        getSounds(rootNode, sounds);
        return sounds;
    }

    /**
     * The cast relies on every SoundNode's view being a Sound; the same pattern holds for the
     * sprite, hot area and correct walks.
     */
    private void getSounds(Node node, Vector<Sound> sounds)
    {
        if (node instanceof SoundNode)
        {
            sounds.add((Sound) node.getView());
        }
        for (Node n : node.getChildren())
        {
            getSounds(n, sounds);
        }
    }

    /**
     * Collects the nodes themselves, not their views; init() links each one to a Correct view.
     */
    private void getCorrectables(Node node, Vector<Correctable> correctables)
    {
        if (node instanceof Correctable)
        {
            correctables.add((Correctable) node);
        }
        for (Node n : node.getChildren())
        {
            getCorrectables(n, correctables);
        }
    }

    private void getBlankNodes(Node node, Vector<BlankNode> blankNodes)
    {
        if (node instanceof BlankNode)
        {
            blankNodes.add((BlankNode) node);
        }
        for (Node n : node.getChildren())
        {
            getBlankNodes(n, blankNodes);
        }
    }

    private void getCheckables(Node node, Vector<Checkable> checkables)
    {
        // A crossword's fields are left out: the crossword checks, stores and restores them.
        if (node instanceof Checkable && !(node instanceof CrossFieldNode))
        {
            checkables.add((Checkable) node);
        }
        for (Node n : node.getChildren())
        {
            getCheckables(n, checkables);
        }
    }

    private void getSprites(Node node, Vector<Sprite> sprites)
    {
        // Collects views, not nodes; the drag view works with Sprite objects.
        if (node instanceof SpriteNode)
        {
            sprites.add((Sprite) node.getView());
        }
        for (Node n : node.getChildren())
        {
            getSprites(n, sprites);
        }
    }

    private void getCorrects(Node node, Vector<Correct> correctNodes)
    {
        // The Correct views collected here are matched by their node's id against correct_id
        // values.
        if (node instanceof CorrectIndicatorNode)
        {
            correctNodes.add((Correct) node.getView());
        }
        for (Node n : node.getChildren())
        {
            getCorrects(n, correctNodes);
        }
    }

    private void getCheckboxes(Node node, Vector<CheckboxNode> checkboxNodes)
    {
        if (node instanceof CheckboxNode)
        {
            checkboxNodes.add((CheckboxNode) node);
        }
        for (Node n : node.getChildren())
        {
            getCheckboxes(n, checkboxNodes);
        }
    }

    private void getHits(Node node, Vector<HitNode> hitNodes)
    {
        if (node instanceof HitNode)
        {
            hitNodes.add((HitNode) node);
        }
        for (Node n : node.getChildren())
        {
            getHits(n, hitNodes);
        }
    }

    private void getSourcePointNodes(Node node, Vector<SourcePointNode> sourcePointNodes)
    {
        if (node instanceof SourcePointNode)
        {
            sourcePointNodes.add((SourcePointNode) node);
        }
        for (Node n : node.getChildren())
        {
            getSourcePointNodes(n, sourcePointNodes);
        }
    }

    private void getGeneralGroups(Node node, Vector<GeneralGroupNode> groupNodes)
    {
        if (node instanceof GeneralGroupNode)
        {
            groupNodes.add((GeneralGroupNode) node);
        }
        for (Node n : node.getChildren())
        {
            getGeneralGroups(n, groupNodes);
        }
    }

    private void getHitGroups(Node node, Vector<HitGroupNode> groupNodes)
    {
        if (node instanceof HitGroupNode)
        {
            groupNodes.add((HitGroupNode) node);
        }
        for (Node n : node.getChildren())
        {
            getHitGroups(n, groupNodes);
        }
    }

    private void getCheckboxGroups(Node node, Vector<CheckboxGroupNode> groupNodes)
    {
        if (node instanceof CheckboxGroupNode)
        {
            groupNodes.add((CheckboxGroupNode) node);
        }
        for (Node n : node.getChildren())
        {
            getCheckboxGroups(n, groupNodes);
        }
    }

    private void getHotAreas(Node node, Vector<HotArea> hotAreas, String level)
    {
        // level grows by one space per tree depth, only to indent the log lines.
        log(level + "getHotAreas x " + node.getId());
        if (node instanceof HotAreaNode)
        {
            hotAreas.add((HotArea) node.getView());
            log(level + "xxx getHotAreas 1 ==== " + node.getId());
            // This climb to the root writes the ancestor ids to the log and leaves the list
            // unchanged.
            Node start = node;
            while (start.getParent() != null)
            {
                start = start.getParent();
                log("xxx to parent getHotAreas 1 " + start.getId());
            }
            log("xxx getHotAreas 1 ==== end");
        }

        log(level + "getHotAreas 2 " + node.getId() + "  children count " + node.getChildren().size());
        for (Node n : node.getChildren())
        {
            getHotAreas(n, hotAreas, level + " ");
        }
    }

    private void parseChildNodes(Node p, NodeList nodes, RelativeLayout parentLayout, DragView dragView, OnClickListener onClickListener) throws TaskParseException
    {
        // Dispatches each child element on its tag name; the cast to Element holds because
        // clearXMLString removed whitespace between tags. An unknown tag throws and aborts init();
        // script elements are skipped. Nested containers (scroll areas, sounds) call back into
        // this method with their own view as parent.
        for (int i = 0; i < nodes.getLength(); i++)
        {
            log("parseChildNodes, node: " + nodes.item(i).getNodeName());
            Element e = (Element) nodes.item(i);
            if (equals(e.getNodeName(), NODE_IMAGE))
            {
                parseImage(NODE_IMAGE, p, e, parentLayout);
            }
            else if (equals(e.getNodeName(), NODE_BUTTON))
            {
                parseButton(NODE_BUTTON, p, e, parentLayout, onClickListener);
            }
            else if (equals(e.getNodeName(), NODE_PROGRESS_BAR))
            {
                parseProgress(NODE_PROGRESS_BAR, p, e, parentLayout);
            }
            else if (equals(e.getNodeName(), NODE_HELP))
            {
                parseHelp(NODE_HELP, p, e, dragView);
            }
            else if (equals(e.getNodeName(), NODE_CORRECT))
            {
                parseCorrect(NODE_CORRECT, p, e, parentLayout);
            }
            else if (equals(e.getNodeName(), NODE_GROUP))
            {
                parseGroup(NODE_GROUP, p, e);
            }
            else if (equals(e.getNodeName(), NODE_HIT))
            {
                parseHit(NODE_HIT, p, e, parentLayout);
            }
            else if (equals(e.getNodeName(), NODE_CHECKBOX))
            {
                parseCheckbox(NODE_CHECKBOX, p, e, parentLayout);
            }
            else if (equals(e.getNodeName(), NODE_HIT_AREA))
            {
                parseHitArea(NODE_HIT_AREA, p, e, parentLayout);
            }
            else if (equals(e.getNodeName(), NODE_BLANK))
            {
                parseBlank(NODE_BLANK, p, e, parentLayout);
            }
            else if (equals(e.getNodeName(), NODE_SPRITE))
            {
                parseSprite(NODE_SPRITE, p, e, parentLayout, dragView);
            }
            else if (equals(e.getNodeName(), NODE_HOT_AREA))
            {
                // hotArea and words build the same kind of node. The last argument marks words
                // areas as ordered.
                parseHotArea(NODE_HOT_AREA, p, e, parentLayout, false);
            }
            else if (equals(e.getNodeName(), NODE_WORDS))
            {
                parseHotArea(NODE_WORDS, p, e, parentLayout, true);
            }
            else if (equals(e.getNodeName(), NODE_SOUND))
            {
                parseSound(NODE_SOUND, p, e, parentLayout, dragView);
            }
            else if (equals(e.getNodeName(), NODE_DROP_LIST))
            {
                parseDropList(NODE_DROP_LIST, p, e, parentLayout);
            }
            else if (equals(e.getNodeName(), NODE_SCROLL_AREA))
            {
                parseScrollArea(NODE_SCROLL_AREA, p, e, parentLayout, dragView, onClickListener);
            }
            else if (equals(e.getNodeName(), NODE_SLIDESHOW))
            {
                parseSlideShow(NODE_SLIDESHOW, p, e, parentLayout);
            }
            else if (equals(e.getNodeName(), NODE_CROSSWORD))
            {
                parseCrossword(NODE_CROSSWORD, p, e, parentLayout);
            }
            else if (equals(e.getNodeName(), NODE_POINT2POINT))
            {
                parsePoint2Point(NODE_POINT2POINT, p, e, parentLayout, dragView);
            }
            else if (equals(e.getNodeName(), NODE_SCRIPT))
            {
                Utils.log("Ignore script element!");
            }
            else
            {
                throw new TaskParseException("Unsupported element '" + e.getNodeName() + "' of '" + p.getName() + "' parent, please check spelling again or claim support.");
            }
        }
    }

    private void parsePoint2Point(String nodeName, Node p, Element e, RelativeLayout parentLayout, DragView dragView) throws TaskParseException
    {
        // Source points need a comma-separated target_point_id list; "p2,p3" gives ["p2", "p3"].
        // When both src and target are true, the destination node wins because it is assigned
        // last. The PointImage is both placed in the layout and registered with the drag view,
        // which handles connecting points.
        String id = parseStringMandatory(e, nodeName, NODE_ID);
        double x = parseDoubleMandatory(e, nodeName, NODE_X);
        double y = parseDoubleMandatory(e, nodeName, NODE_Y);
        double width = parseDoubleMandatory(e, nodeName, NODE_WIDTH);
        double height = parseDoubleMandatory(e, nodeName, NODE_HEIGHT);
        boolean src = parseBooleanMandatory(e, nodeName, FIELD_SRC);
        boolean target = parseBooleanMandatory(e, nodeName, FIELD_TARGET);
        String groupId = parseStringMandatory(e, nodeName, FIELD_GROUP_ID);

        VisualNode vn = null;
        if (src)
        {
            //parse points ids

            String targetIds = parseStringMandatory(e, nodeName, FIELD_TARGET_POINT_ID);
            Utils.log("paresePoint2Point destids:" + targetIds);
            StringTokenizer tokenizer = new StringTokenizer(targetIds, ",");
            Vector<String> destIds = new Vector<String>();
            while (tokenizer.hasMoreTokens())
            {
                destIds.add(tokenizer.nextToken());
            }
            for (String s : destIds)
            {
                Utils.log("id:" + s);
            }
            vn = new SourcePointNode(p, x, y, width, height, id, destIds, groupId);
        }
        if (target)
        {
            //no need to parse anything more
            vn = new DestinationPointNode(p, id, x, y, width, height);
        }
        p.addChild(vn);
        try
        {
            // The point's view is placed in the current parent layout, which may be a scroll area.
            PointImage pi = new PointImage(parentLayout.getContext(), vn);
            parentLayout.addView(pi);
            dragView.addPoint(pi);
        }
        catch (IOException ioe)
        {
            throw new TaskParseException("parse point2point exception: " + ioe.getMessage());
        }
    }

    private String getAutoIncrementedId(String nodeName)
    {
        Utils.log("Using autoincremented ID for:" + nodeName);
        // Returns the current counter, then increments it: the first call gives "0", the next "1".
        // The order of elements in the document therefore fixes which id each one gets.
        return (autoIdCounter++) + "";
    }

    private void parseImage(String nodeName, Node p, Element e, RelativeLayout parentLayout) throws TaskParseException
    {
        // Images have no id attribute; every image takes the next auto id.
        double x = parseDoubleMandatory(e, nodeName, NODE_X);
        double y = parseDoubleMandatory(e, nodeName, NODE_Y);
        double width = parseDoubleMandatory(e, nodeName, NODE_WIDTH);
        double height = parseDoubleMandatory(e, nodeName, NODE_HEIGHT);
        String path = parseStringMandatory(e, nodeName, NODE_PATH);
        ImageNode imageNode = new ImageNode(p, getAutoIncrementedId(nodeName), x, y, width, height, path);
        p.addChild(imageNode);
        try
        {
            parentLayout.addView(new Image(parentLayout.getContext(), imageNode));
        }
        catch (IOException e1)
        {
            throw new TaskParseException("IOException while creating Image from path " + path);
        }
    }

    //<help id="" width="70" height="70" x="76" y="300" path="help/go.png" button_id="button_1" />

    private void parseHelp(String nodeName, Node p, Element e, DragView dv) throws TaskParseException
    {
        // The Help view is not added to any layout here. On a dialog button click, onClick gives
        // helpNode.getView() to the TaskView, which shows and hides it.
        double x = parseDoubleMandatory(e, nodeName, NODE_X);
        double y = parseDoubleMandatory(e, nodeName, NODE_Y);
        double width = parseDoubleMandatory(e, nodeName, NODE_WIDTH);
        double height = parseDoubleMandatory(e, nodeName, NODE_HEIGHT);
        String path = parseStringMandatory(e, nodeName, NODE_PATH);
        String id = parseString(e, nodeName, NODE_ID, getAutoIncrementedId(nodeName));
        String button_id = parseStringMandatory(e, nodeName, NODE_BUTTON_ID);
        HelpNode helpNode = new HelpNode(p, id, button_id, x, y, width, height, path);
        p.addChild(helpNode);
        helpNodes.add(helpNode);
        try
        {
            new Help(dv.getContext(), helpNode);
        }
        catch (IOException e1)
        {
            throw new TaskParseException("IOException while creating help from path " + path);
        }
    }

    //<button id="button_1" width="64" height="64" x="384" y="41" background="button.png" background_pressed="button_pressed.png" type="check" />

    private void parseButton(String nodeName, Node p, Element e, RelativeLayout parentLayout, OnClickListener onClickListener) throws TaskParseException
    {
        // item_id names the checkable that a single_help button toggles; it defaults to an empty
        // string.
        double x = parseDoubleMandatory(e, nodeName, NODE_X);
        double y = parseDoubleMandatory(e, nodeName, NODE_Y);
        double width = parseDoubleMandatory(e, nodeName, NODE_WIDTH);
        double height = parseDoubleMandatory(e, nodeName, NODE_HEIGHT);
        String background = parseStringMandatory(e, nodeName, NODE_BACKGROUND);
        String backgroundPressed = parseStringMandatory(e, nodeName, NODE_BACKGROUND_PRESSED);
        String type = parseStringMandatory(e, nodeName, NODE_TYPE);
        String itemId = parseString(e, nodeName, NODE_ITEM_ID, "");
        // The default argument is evaluated before parseString runs. autoIdCounter therefore advances for
        // every button, even one with an explicit id, and auto ids depend on how many such
        // elements come earlier in the document. The same holds for help, progress_bar, slideshow,
        // crossword, scrollArea and sound.
        String id = parseString(e, nodeName, NODE_ID, getAutoIncrementedId(nodeName));
        ButtonNode bn;
        try
        {
            // An IllegalArgumentException from the node constructor is turned into a parse error,
            // so a bad button stops the whole task load.
            bn = new ButtonNode(p, id, x, y, width, height, background, backgroundPressed, type, itemId);
            p.addChild(bn);
        }
        catch (IllegalArgumentException iae)
        {
            throw new TaskParseException("Illegal argument exception: " + iae);
        }
        try
        {
            parentLayout.addView(new Button(parentLayout.getContext(), bn, onClickListener));
        }
        catch (IOException e1)
        {
            throw new TaskParseException("IOException while creating Button from path ");
        }
    }

    private void parseCorrect(String nodeName, Node p, Element e, RelativeLayout parentLayout) throws TaskParseException
    {
        // The id is mandatory because correctables find this indicator by matching it against
        // their correct_id.
        double x = parseDoubleMandatory(e, nodeName, NODE_X);
        double y = parseDoubleMandatory(e, nodeName, NODE_Y);
        double width = parseDoubleMandatory(e, nodeName, NODE_WIDTH);
        double height = parseDoubleMandatory(e, nodeName, NODE_HEIGHT);
        String positive = parseStringMandatory(e, nodeName, NODE_POSITIVE);
        String negative = parseStringMandatory(e, nodeName, NODE_NEGATIVE);
        String id = parseStringMandatory(e, nodeName, NODE_ID);
        CorrectIndicatorNode cin = new CorrectIndicatorNode(p, x, y, width, height, positive, negative, id);
        p.addChild(cin);
        try
        {
            parentLayout.addView(new Correct(parentLayout.getContext(), cin));
        }
        catch (IOException e1)
        {
            throw new TaskParseException("IOException while creating Correct from path ");
        }
    }

    private void parseGroup(String nodeName, Node p, Element e) throws TaskParseException
    {
        // Groups have no view and take no parent in the constructor, which is why setParent is
        // called here. init() later replaces them with typed groups.
        String id = parseStringMandatory(e, nodeName, NODE_ID);
        String correctId = pl.evrelia.mbook.Utils.parseString(e, nodeName, NODE_CORRECT_ID);
        GeneralGroupNode ggn = new GeneralGroupNode(id, correctId);
        p.addChild(ggn);
        ggn.setParent(p);
    }

    private void parseCheckbox(String nodeName, Node p, Element e, RelativeLayout parentLayout) throws TaskParseException
    {
        double x = parseDoubleMandatory(e, nodeName, NODE_X);
        double y = parseDoubleMandatory(e, nodeName, NODE_Y);
        double width = parseDoubleMandatory(e, nodeName, NODE_WIDTH);
        double height = parseDoubleMandatory(e, nodeName, NODE_HEIGHT);
        // The group attribute must equal a group element's id for the checkbox to be gathered into
        // that group.
        String groupID = parseStringMandatory(e, nodeName, NODE_GROUP);
        boolean correct = parseBoolean(e, nodeName, NODE_CORRECT, false);
        String id = parseStringMandatory(e, nodeName, NODE_ID);
        CheckboxNode checkboxNode = new CheckboxNode(p, id, x, y, width, height, groupID, correct);
        p.addChild(checkboxNode);
        parentLayout.addView(new Checkbox(parentLayout.getContext(), checkboxNode));
    }

    private void parseHit(String nodeName, Node p, Element e, RelativeLayout parentLayout) throws TaskParseException
    {
        // Like checkbox, but with a mandatory size and colour, and also tied to a group by id.
        double x = parseDoubleMandatory(e, nodeName, NODE_X);
        double y = parseDoubleMandatory(e, nodeName, NODE_Y);
        double width = parseDoubleMandatory(e, nodeName, NODE_WIDTH);
        double height = parseDoubleMandatory(e, nodeName, NODE_HEIGHT);
        double size = parseDoubleMandatory(e, nodeName, "size");
        String color = parseStringMandatory(e, nodeName, "color");
        String groupID = parseStringMandatory(e, nodeName, NODE_GROUP);
        boolean correct = parseBoolean(e, nodeName, NODE_CORRECT, false);
        String id = parseStringMandatory(e, nodeName, NODE_ID);
        HitNode hitNode = new HitNode(p, id, x, y, width, height, size, color, groupID, correct);
        p.addChild(hitNode);
        parentLayout.addView(new Hit(parentLayout.getContext(), hitNode));
    }

    //<progress_bar id="start" width="20" height="300" x="110" y="30" background="background_progress.png" background_progress="background_progress.png" />

    private void parseProgress(String nodeName, Node p, Element e, RelativeLayout parentLayout) throws TaskParseException
    {
        // The id is optional and falls back to an auto id; the constructor's
        // IllegalArgumentException becomes a parse error.
        double x = parseDoubleMandatory(e, nodeName, NODE_X);
        double y = parseDoubleMandatory(e, nodeName, NODE_Y);
        double width = parseDoubleMandatory(e, nodeName, NODE_WIDTH);
        double height = parseDoubleMandatory(e, nodeName, NODE_HEIGHT);
        String background = parseStringMandatory(e, nodeName, NODE_BACKGROUND);
        String backgroundProgress = parseStringMandatory(e, nodeName, NODE_BACKGROUND_PROGRESS);
        String id = parseString(e, nodeName, NODE_ID, getAutoIncrementedId(nodeName));
        ProgressNode progressNode;
        try
        {
            progressNode = new ProgressNode(p, id, x, y, width, height, background, backgroundProgress);
            p.addChild(progressNode);
        }
        catch (IllegalArgumentException iae)
        {
            throw new TaskParseException("Illegal argument exception while parsing Progress: " + iae.getMessage());
        }
        parentLayout.addView(new Progress(parentLayout.getContext(), progressNode));
    }

    //<hitArea id="test" width="176" height="100" x="232" y="151" background="background.png" 
    //background_negative="background_negative.png" background_positive="background_positive.png" />

    private void parseHitArea(String nodeName, Node p, Element e, RelativeLayout parentLayout) throws TaskParseException
    {
        // All three backgrounds are mandatory; correct defaults to false when absent.
        double x = parseDoubleMandatory(e, nodeName, NODE_X);
        double y = parseDoubleMandatory(e, nodeName, NODE_Y);
        double width = parseDoubleMandatory(e, nodeName, NODE_WIDTH);
        double height = parseDoubleMandatory(e, nodeName, NODE_HEIGHT);
        String background = parseStringMandatory(e, nodeName, NODE_BACKGROUND);
        String backgroundNegative = parseStringMandatory(e, nodeName, NODE_BACKGROUND_NEGATIVE);
        String backgroundPositive = parseStringMandatory(e, nodeName, NODE_BACKGROUND_POSITIVE);
        String id = parseString(e, nodeName, NODE_ID, getAutoIncrementedId(nodeName));
        boolean correct = parseBoolean(e, nodeName, NODE_CORRECT, false);
        HitAreaNode hitAreaNode;
        try
        {
            hitAreaNode = new HitAreaNode(parentLayout.getContext(), p, id, x, y, width, height, background, backgroundNegative, backgroundPositive, correct);
            p.addChild(hitAreaNode);
        }
        catch (IllegalArgumentException iae)
        {
            throw new TaskParseException("Illegal argument exception while parsing HitArea: " + iae.getMessage());
        }
        catch (IOException iae)
        {
            iae.printStackTrace();
            throw new TaskParseException("IO exception while parsing HitArea: " + iae.getMessage());
        }
        parentLayout.addView(new HitArea(parentLayout.getContext(), hitAreaNode));
    }

    //<blank id="test2" x="300" y="20" width="90" height="35" correct_id="correct_1"> 
    //<correct>answer1</correct><correct>answer2</correct> </blank>

    private void parseBlank(String nodeName, Node p, Element e, RelativeLayout parentLayout) throws TaskParseException
    {
        // Accepted answers come from correct child elements in document order. An empty correct
        // element has no first child, so the exception path adds "" as an answer. Other children
        // are logged and skipped.
        String id = parseStringMandatory(e, nodeName, NODE_ID);
        double x = parseDoubleMandatory(e, nodeName, NODE_X);
        double y = parseDoubleMandatory(e, nodeName, NODE_Y);
        double width = parseDoubleMandatory(e, nodeName, NODE_WIDTH);
        double height = parseDoubleMandatory(e, nodeName, NODE_HEIGHT);
        String correctId = pl.evrelia.mbook.Utils.parseString(e, nodeName, NODE_CORRECT_ID);
        BlankNode blankNode = new BlankNode(p, x, y, width, height, id, correctId);
        p.addChild(blankNode);

        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Element ee = (Element) nl.item(i);
            if (equals(ee.getNodeName(), NODE_CORRECT))
            {
                try
                {
                    blankNode.addAnswer(ee.getFirstChild().getNodeValue());
                }
                catch (Exception e1)
                {
                    Utils.log("Expected exception - adding empty answer to Blank Node");
                    blankNode.addAnswer("");
                }
            }
            else
            {
                log("Blank node parse exception - unsupported subelement '" + ee.getNodeName() + "' found!");
            }
        }
        parentLayout.addView(new Blank(parentLayout.getContext(), blankNode));
    }

    //<slideshow id="slideshow_8" x="0" y="344" width="619" height="127">
    //<image width="619" height="127" path="slides/1.jpg" />

    private void parseSlideShow(String nodeName, Node p, Element e, RelativeLayout parentLayout) throws TaskParseException
    {
        // Each image child supplies its own size and path. Children with other tags are logged and
        // skipped, and the slides keep document order.
        double x = parseDoubleMandatory(e, nodeName, NODE_X);
        double y = parseDoubleMandatory(e, nodeName, NODE_Y);
        double width = parseDoubleMandatory(e, nodeName, NODE_WIDTH);
        double height = parseDoubleMandatory(e, nodeName, NODE_HEIGHT);
        String id = parseString(e, nodeName, NODE_ID, getAutoIncrementedId(nodeName));
        Vector<ImageInfoElement> imagePaths = new Vector<ImageInfoElement>();
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Element ee = (Element) nl.item(i);

            if (equals(ee.getNodeName(), NODE_IMAGE))
            {
                ImageInfoElement imageInfo = new ImageInfoElement();
                double w = parseDoubleMandatory(ee, "Image", NODE_WIDTH);
                double h = parseDoubleMandatory(ee, "Image", NODE_HEIGHT);
                String path = parseStringMandatory(ee, "Image", NODE_PATH);
                imageInfo.w = w;
                imageInfo.h = h;
                imageInfo.path = path;
                imagePaths.add(imageInfo);
            }
            else
            {
                log("SlideShow node parse exception - unsupported subelement '" + ee.getNodeName() + "' found!");
            }
        }
        SlideShowNode ssn = new SlideShowNode(getContext(), id, p, x, y, width, height, imagePaths);
        p.addChild(ssn);
        parentLayout.addView(new SlideShow(parentLayout.getContext(), ssn));
    }

    private void parseCrossword(String nodeName, Node p, Element e, RelativeLayout parentLayout) throws TaskParseException
    {
        // Fields come from every field element below the crossword. pos is "x;y", so "3;5" gives
        // posX 3 and posY 5. A missing pass counts as 0, and the field's text is its phrase. Group
        // elements list field ids separated by semicolons in input and dynamic, passed with true
        // and false. Visuals are built only after all fields and groups are registered.
        double x = parseDoubleMandatory(e, nodeName, NODE_X);
        double y = parseDoubleMandatory(e, nodeName, NODE_Y);
        double width = parseDoubleMandatory(e, nodeName, NODE_WIDTH);
        double height = parseDoubleMandatory(e, nodeName, NODE_HEIGHT);
        String id = parseString(e, nodeName, NODE_ID, getAutoIncrementedId(nodeName));

        double fieldWidth = parseDoubleMandatory(e, nodeName, FIELD_FIELD_WIDTH);
        double fieldHeight = parseDoubleMandatory(e, nodeName, FIELD_FIELD_HEIGHT);
        double spacingWidth = parseDoubleMandatory(e, nodeName, FIELD_SPACING_WIDTH);
        double spacingHeight = parseDoubleMandatory(e, nodeName, FIELD_SPACING_HEIGHT);
        double textSize = parseDoubleMandatory(e, nodeName, FIELD_TEXT_SIZE);
        boolean showPassNumbers = parseBoolean(e, nodeName, FIELD_SHOW_PASS_NUMBERS, false);
        String correctId = pl.evrelia.mbook.Utils.parseString(e, nodeName, NODE_CORRECT_ID);
        CrosswordNode crosswordNode = new CrosswordNode(p, id, correctId, x, y, width, height, fieldWidth, fieldHeight, spacingWidth, spacingHeight, textSize, showPassNumbers);
        p.addChild(crosswordNode);
        Crossword crossword = new Crossword(parentLayout.getContext(), crosswordNode);
        parentLayout.addView(crossword);

        NodeList fields = e.getElementsByTagName(NODE_CROSSWORD_FIELD);
        for (int i = 0; i < fields.getLength(); i++)
        {
            Element ee = (Element) fields.item(i);
            String fieldId = parseStringMandatory(ee, nodeName, NODE_ID);
            String pos = parseStringMandatory(ee, nodeName, FIELD_POS);
            StringTokenizer tokenizer = new StringTokenizer(pos, ";");
            int posX = Integer.parseInt(tokenizer.nextToken());
            int posY = Integer.parseInt(tokenizer.nextToken());
            int pass = Integer.parseInt(parseString(ee, nodeName, FIELD_PASS, "0"));
            String phrase = ee.getFirstChild().getNodeValue();
            log("cross field phrase: " + phrase);
            crosswordNode.addCrossField(fieldId, posX, posY, pass, phrase);
        }
        NodeList groups = e.getElementsByTagName(NODE_CROSSWORD_GROUP);
        for (int i = 0; i < groups.getLength(); i++)
        {
            Element ee = (Element) groups.item(i);
            String input = parseString(ee, nodeName, FIELD_INPUT, "");
            StringTokenizer tokenizer = new StringTokenizer(input, ";");
            while (tokenizer.hasMoreElements())
            {
                crosswordNode.setGroup("TODO!?", tokenizer.nextToken(), true);
            }

            input = parseString(ee, nodeName, FIELD_DYNAMIC, "");
            tokenizer = new StringTokenizer(input, ";");
            while (tokenizer.hasMoreElements())
            {
                crosswordNode.setGroup("TODO!?", tokenizer.nextToken(), false);
            }
        }

        crosswordNode.createVisuals(getContext(), crossword);
    }

    private void parseSprite(String nodeName, Node p, Element e, RelativeLayout parentLayout, DragView dragView) throws TaskParseException
    {
        // The id is mandatory because hot areas list the sprites they accept by id; multiple
        // defaults to false.
        String id = parseStringMandatory(e, nodeName, NODE_ID);
        boolean multiple = parseBoolean(e, nodeName, NODE_MULTIPLE, false);
        double x = parseDoubleMandatory(e, nodeName, NODE_X);
        double y = parseDoubleMandatory(e, nodeName, NODE_Y);
        double width = parseDoubleMandatory(e, nodeName, NODE_WIDTH);
        double height = parseDoubleMandatory(e, nodeName, NODE_HEIGHT);
        String background = parseStringMandatory(e, nodeName, NODE_BACKGROUND);
        SpriteNode sn = new SpriteNode(p, id, x, y, width, height, multiple, background);
        p.addChild(sn);
        try
        {
            parentLayout.addView(new Sprite(parentLayout.getContext(), sn));
        }
        catch (IOException e1)
        {
            throw new TaskParseException("IOException while creating Sprite from path ");
        }
    }

    //<hotArea id="area_1" width="48" height="150" x="257" y="545" align="horizontal" sprite_id="sprite_10" correct_id="correct_4" />

    private void parseHotArea(String nodeName, Node p, Element e, RelativeLayout parentLayout, boolean ordered) throws TaskParseException
    {
        // sprite_id holds ids separated by semicolons: "s1;s2" gives ["s1", "s2"], and a missing
        // attribute gives an empty list. maxSpritesAllowed is optional, and a value that is not an
        // integer is ignored, leaving the node's own limit.
        double x = parseDoubleMandatory(e, nodeName, NODE_X);
        double y = parseDoubleMandatory(e, nodeName, NODE_Y);
        double width = parseDoubleMandatory(e, nodeName, NODE_WIDTH);
        double height = parseDoubleMandatory(e, nodeName, NODE_HEIGHT);
        String align = parseStringMandatory(e, nodeName, NODE_ALIGN);
        String spriteId = parseString(e, nodeName, NODE_SPRITE_ID, "");

        StringTokenizer tokenizer = new StringTokenizer(spriteId, ";");
        Vector<String> spriteIds = new Vector<String>();
        while (tokenizer.hasMoreTokens())
        {
            spriteIds.add(tokenizer.nextToken());
        }
        String correctId = pl.evrelia.mbook.Utils.parseString(e, nodeName, NODE_CORRECT_ID);
        String maxSpritesAllowedString = pl.evrelia.mbook.Utils.parseString(e, nodeName, FIELD_MAX_SPRITES_ALLOWED);

        String id = parseString(e, nodeName, NODE_ID, getAutoIncrementedId(nodeName));
        HotAreaNode hotAreaNode = new HotAreaNode(getContext(), p, id, x, y, width, height, align, spriteIds, correctId, ordered);
        p.addChild(hotAreaNode);
        if (maxSpritesAllowedString != null)
        {
            try
            {
                hotAreaNode.forceMaxSpritesAllowed(Integer.parseInt(maxSpritesAllowedString));
            }
            catch (Exception ignored)
            {

            }
        }
        parentLayout.addView(new HotArea(parentLayout.getContext(), hotAreaNode));
    }

    //<droplist x="52" y="93" width="213" height="65" correct_id="ROOT.scrollArea_0.droplist_6" id="droplist_12">
    //<item>one</item>
    //</droplist>

    private void parseDropList(String nodeName, Node p, Element e, RelativeLayout parentLayout) throws TaskParseException
    {
        // The view is added before the options. Each item child adds its text with a correct flag
        // that defaults to false; other children are logged and skipped.
        double x = parseDoubleMandatory(e, nodeName, NODE_X);
        double y = parseDoubleMandatory(e, nodeName, NODE_Y);
        double width = parseDoubleMandatory(e, nodeName, NODE_WIDTH);
        double height = parseDoubleMandatory(e, nodeName, NODE_HEIGHT);
        String correctId = pl.evrelia.mbook.Utils.parseString(e, nodeName, NODE_CORRECT_ID);
        String id = parseString(e, nodeName, NODE_ID, getAutoIncrementedId(nodeName));
        DropListNode dropListNode = new DropListNode(p, x, y, width, height, correctId, id);
        p.addChild(dropListNode);
        parentLayout.addView(new DropDown(parentLayout.getContext(), dropListNode));


        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Element ee = (Element) nl.item(i);
            if (equals(ee.getNodeName(), NODE_ITEM))
            {
                //add to node
                log("drop list item " + ee.getFirstChild().getNodeValue() + "   node name  " + ee.getNodeName());
                dropListNode.addOption(ee.getFirstChild().getNodeValue(), parseBoolean(ee, nodeName, NODE_CORRECT, false));
            }
            else
            {
                log("drop list parse exception - unsupported subelement '" + ee.getNodeName() + "' found!");
            }
        }
    }

    //<scrollArea id="box_5" x="28" y="103" width="262" height="576" >

    private void parseScrollArea(String nodeName, Node p, Element e, RelativeLayout parentLayout, DragView dragView, OnClickListener onClickListener) throws TaskParseException
    {
        // Children are parsed with the scroll area's view as their parent layout, so they are
        // placed inside it, and their nodes hang under the scroll area node.
        double x = parseDoubleMandatory(e, nodeName, NODE_X);
        double y = parseDoubleMandatory(e, nodeName, NODE_Y);
        double width = parseDoubleMandatory(e, nodeName, NODE_WIDTH);
        double height = parseDoubleMandatory(e, nodeName, NODE_HEIGHT);
        String id = parseString(e, nodeName, NODE_ID, getAutoIncrementedId(nodeName));
        ScrollAreaNode scrollAreaNode = new ScrollAreaNode(p, id, x, y, width, height);
        p.addChild(scrollAreaNode);
        ScrollArea scrollAreaView = new ScrollArea(parentLayout.getContext(), scrollAreaNode);
        parentLayout.addView(scrollAreaView);

        NodeList nl = e.getChildNodes();
        log("scroll area child count " + nl.getLength());
        parseChildNodes(scrollAreaNode, nl, scrollAreaView, dragView, onClickListener);
    }

    //<sound id="sound_3" width="100" height="100" background="background.png" x="350" y="575" path="path.ogg" />

    private void parseSound(String nodeName, Node p, Element e, RelativeLayout parentLayout, DragView dragView) throws TaskParseException
    {
        // Child elements are parsed into the Sound view, and the Sound becomes the click listener
        // for buttons inside it instead of this Task.
        double x = parseDoubleMandatory(e, nodeName, NODE_X);
        double y = parseDoubleMandatory(e, nodeName, NODE_Y);
        double width = parseDoubleMandatory(e, nodeName, NODE_WIDTH);
        double height = parseDoubleMandatory(e, nodeName, NODE_HEIGHT);
        String path = parseStringMandatory(e, nodeName, NODE_PATH);
        String backgroundPath = parseStringMandatory(e, nodeName, NODE_BACKGROUND);
        String id = parseString(e, nodeName, NODE_ID, getAutoIncrementedId(nodeName));
        SoundNode soundNode = new SoundNode(p, id, x, y, width, height, path, backgroundPath);
        p.addChild(soundNode);

        Sound s;
        try
        {
            s = new Sound(parentLayout.getContext(), soundNode);
            parentLayout.addView(s);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();

            throw new TaskParseException("sound parse exception - IOException '" + ioe.getMessage());
        }

        NodeList nl = e.getChildNodes();
        parseChildNodes(soundNode, nl, s, dragView, s);
    }

    private boolean equals(String source, String dest)
    {
        // The reference check is a shortcut; otherwise the strings are compared by content.
        return source == dest || source.compareTo(dest) == 0;
    }

    private Element parseRoot(String nodeName, NodeList root, RelativeLayout rl, DragView dragView) throws TaskParseException
    {
        // The document must have exactly one game element. Its width and height become the design
        // size, and its id becomes the task id that state files are named after.
        if (root == null || root.getLength() == 0)
        {
            throw new TaskParseException("Can't find task root node!");
        }

        if (root.getLength() > 1)
        {
            throw new TaskParseException("Found more than one root nodes!");
        }
        Element e = (Element) root.item(0);
        baseWidth = parseDoubleMandatory(e, nodeName, NODE_WIDTH);
        baseHeight = parseDoubleMandatory(e, nodeName, NODE_HEIGHT);
        String id = parseStringMandatory(e, nodeName, NODE_ID);
        // The root VisualNode sits at 0,0 with no parent, and its TaskView is bound to the given
        // layout and drag view.
        rootNode = new VisualNode("root", id, null, 0.0, 0.0, baseWidth, baseHeight);
        rootNode.setView(new TaskView(rl.getContext(), rootNode, rl, dragView));
        return e;
    }

    private double parseDoubleMandatory(Element e, String elementName, String parsedValue) throws TaskParseException
    {
        double result;
        try
        {
            // A missing attribute gives a null node and a NullPointerException, and text that is
            // not a number fails in parseDouble; both become a TaskParseException naming the
            // element. "12.5" parses to 12.5.
            org.w3c.dom.Node node = e.getAttributes().getNamedItem(parsedValue);
            String stringValue = node.getNodeValue();
            result = Double.parseDouble(stringValue);
            log(elementName + ": parse mandatory double value \"" + parsedValue + "\", result: " + result);
        }
        catch (Exception ee)
        {
            throw new TaskParseException("Error parsing mandatory double value \"" + parsedValue + "\" of " + elementName + ": " + ee);
        }
        return result;
    }

    private String parseString(Element e, String elementName, String parsedValue, String defaultValue) throws TaskParseException
    {
        // Returns the attribute text when present, otherwise the default. Errors are logged and
        // never thrown, whatever the signature says.
        String result;
        try
        {
            org.w3c.dom.Node node = e.getAttributes().getNamedItem(parsedValue);
            if (node == null)
            {
                log(elementName + ": parse string value \"" + parsedValue + "\", default result: " + defaultValue);
            }
            else
            {
                String stringValue = node.getNodeValue();
                result = stringValue;
                log(elementName + ": parseString value \"" + parsedValue + "\" of " + elementName + ", result: " + result);
                defaultValue = result;
            }
        }
        catch (Exception e1)
        {
            log(elementName + ": parseString value \"" + parsedValue + "\" of " + elementName + ", result: " + defaultValue);
        }
        return defaultValue;
    }

    private boolean parseBoolean(Element e, String elementName, String parsedValue, boolean defaultValue) throws TaskParseException
    {
        // Boolean.parseBoolean yields true only for "true" in any letter case. "yes" or "1" gives
        // false rather than the default, which applies only when the attribute is absent.
        boolean result;
        try
        {
            org.w3c.dom.Node node = e.getAttributes().getNamedItem(parsedValue);
            if (node == null)
            {
                log(elementName + " parse boolean value \"" + parsedValue + "\", default result: " + defaultValue);
            }
            else
            {
                String stringValue = node.getNodeValue();
                result = Boolean.parseBoolean(stringValue);
                log("parse boolean value \"" + parsedValue + "\" of \"" + elementName + "\", result: " + result);
                defaultValue = result;
            }
        }
        catch (Exception e1)
        {
            log("parse boolean value \"" + parsedValue + "\" of \"" + elementName + "\", result: " + defaultValue);
        }
        return defaultValue;
    }

    private void log(String message)
    {
        Utils.log(message);
    }

    private void checkTask()
    {
        // Checkables currently showing their answer through a single_help button first get the
        // learner's own answer back, so grading never sees the solution.
        for (Checkable c : checkables)
        {
            if (c.isAnswerVisible())
            {
                c.reset();
                c.restoreCurrentAnswer();
            }
        }
        for (Checkable c : checkables)
        {
            c.check();
        }
        // Recorded so that the saved task state becomes "checked" and later hint toggles re-grade.
        checked = true;
        // Brings the correct/incorrect indicators above the other views after grading.
        bringCorrectsToFront();
    }

    private void hintTask()
    {
        // Toggles the full solution. Hiding it brings back the check button and the stored
        // answers, and re-grades if the task was checked before. Showing it hides the check
        // button, stores every answer, resets, and then shows the answers.
        if (solutionVisible)
        {
            showButton(rootNode, ButtonNode.ButtonTypes.check);
            solutionVisible = false;
            for (Checkable c : checkables)
            {
                c.reset();
                c.restoreCurrentAnswer();
            }
            if (checked)
            {
                for (Checkable c : checkables)
                {
                    c.check();
                }
            }
        }
        else
        {
            hideButton(rootNode, ButtonNode.ButtonTypes.check);
            // Three separate passes: every answer is stored before anything is reset, and every
            // checkable is reset before any answer is shown.
            for (Checkable c : checkables)
            {
                c.storeCurrentAnswer();
            }
            for (Checkable c : checkables)
            {
                c.reset();
            }
            for (Checkable c : checkables)
            {
                c.showAnswer();
            }
            solutionVisible = true;
            bringCorrectsToFront();
        }
    }

    @Override
    public void onClick(View vv)
    {
        log("====TASK onClick====");
        // Only Button views are handled; clicks from any other view are ignored.
        if (vv instanceof Button)
        {
            Button b = (Button) vv;
            switch (b.getType())
            {
                case dialog:
                    // The help whose button_id equals this button's id is found, installed on the
                    // task view if it is not already the current one, and its visibility toggled.
                    // A button with no matching help does nothing.
                    String bid = b.getNode().getId();
                    HelpNode h;
                    HelpNode helpNode = null;
                    for (Iterator<HelpNode> it = helpNodes.iterator(); it.hasNext(); )
                    {
                        h = it.next();
                        if (h.getButtonId().compareTo(bid) == 0)
                        {
                            helpNode = h;
                            break;
                        }
                    }
                    if (helpNode != null)
                    {
                        TaskView taskView = (TaskView) rootNode.getView();
                        Help help = taskView.getHelp();
                        if (help == null || help != helpNode.getView())
                        {
                            taskView.setHelp((Help) helpNode.getView());
                        }
                        taskView.toggleHelpVisibility();
                    }
                    break;
                case check:
                    checkTask();
                    break;
                case restart:
                    // Every checkable is cleared, both flags are dropped, and all buttons except
                    // play and pause are shown again.
                    for (Checkable c : checkables)
                    {
                        c.reset();
                        // storing and restoring the empty answer drops the copy kept by the solution
                        c.storeCurrentAnswer();
                        c.restoreCurrentAnswer();
                    }
                    solutionVisible = false;
                    checked = false;
                    showAllButtons(rootNode);
                    dragView.invalidate();
                    break;
                case help:
                    hintTask();
                    dragView.invalidate();
                    break;
                case single_help:
                    // Ignored while the full solution is shown. Only unlocked checkables whose id
                    // equals the button's item_id are toggled. The learner's answer is stored
                    // before the answer is shown, and restored and re-graded when it is hidden
                    // again.
                    if (!solutionVisible)
                    {
                        String id = b.getNode().getItemId();
                        log("ButtonNode item id " + id);
                        for (Checkable c : checkables)
                        {
                            log("checkable id " + c.getId());
                            if (!c.isLocked())
                            {
                                if (c.getId().compareTo(id) == 0)
                                {
                                    log("will show answer!!!!!!!!!");
                                    //store current
                                    if (!c.isAnswerVisible())
                                    {
                                        c.storeCurrentAnswer();
                                    }
                                    c.toggleAnswer();
                                    if (!c.isAnswerVisible())
                                    {
                                        //restore current!
                                        c.restoreCurrentAnswer();
                                        if (checked)
                                        {
                                            c.check();
                                        }
                                    }
                                }
                            }
                        }
                        dragView.invalidate();
                    }
                    break;
                default:
                    log("====UNSUPPORTED BUTTON ID IN TASK====");
                    break;
            }
        }
    }

    public void bringCorrectsToFront()
    {
        // Each Correct view is raised to the top of its parent's drawing order, so indicators stay
        // visible over sprites and fields.
        Vector<Correct> correctNodes = new Vector<Correct>();
        log("getCorrects -------------------");
        getCorrects(rootNode, correctNodes);
        for (Correct c : correctNodes)
        {
            c.bringToFront();
        }
    }

    private void showAllButtons(Node node)
    {
        // Play and pause buttons keep their current visibility; every other button is shown.
        if (node instanceof ButtonNode)
        {
            ButtonNode bn = (ButtonNode) node;
            if (bn.getType() == ButtonNode.ButtonTypes.play || bn.getType() == ButtonNode.ButtonTypes.pause)
            {

            }
            else
            {
                ((Button) bn.getView()).show();
            }
        }
        for (Node n : node.getChildren())
        {
            showAllButtons(n);
        }
    }

    private void showButton(Node node, ButtonNode.ButtonTypes type)
    {
        // Shows every button of the given type anywhere in the tree.
        if (node instanceof ButtonNode)
        {
            if (((ButtonNode) node).getType() == type)
            {
                ((Button) ((ButtonNode) node).getView()).show();
            }
        }
        for (Node n : node.getChildren())
        {
            showButton(n, type);
        }
    }

    private void hideButton(Node node, ButtonNode.ButtonTypes type)
    {
        // Hides every button of the given type anywhere in the tree; used for the check button
        // while the solution is visible.
        if (node instanceof ButtonNode)
        {
            if (((ButtonNode) node).getType() == type)
            {
                ((Button) ((ButtonNode) node).getView()).hide();
            }
        }
        for (Node n : node.getChildren())
        {
            hideButton(n, type);
        }
    }
}
