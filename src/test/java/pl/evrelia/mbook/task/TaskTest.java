/*
 * Robolectric integration tests of NativeInteractionActivity running the tasks of the packed
 * sample book, plus helpers shared with SpriteTest. open() builds a book file, lets SplashActivity
 * and PageSelectionActivity load it, then sets the static task list and index and starts the
 * activity. The helpers find views by node id in Task.getInstance()'s tree, act as a user would
 * (clicks, touch-event drags, drop-list picks) and read answers back as colour marks. Each action
 * is followed by idle, because results are posted to the main looper. leave() destroys the
 * activity after every test.
 */
package pl.evrelia.mbook.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import pl.evrelia.mbook.PageSelectionActivity;
import pl.evrelia.mbook.Settings;
import pl.evrelia.mbook.SplashActivity;
import pl.evrelia.mbook.TestBooks;
import pl.evrelia.mbook.log.SendLogActivity;
import pl.evrelia.mbook.macmillan.R;
import pl.evrelia.mbook.task.node.Node;
import pl.evrelia.mbook.task.node.NodeStateBean;
import pl.evrelia.mbook.task.node.Task;
import pl.evrelia.mbook.task.node.TaskStateTable;
import pl.evrelia.mbook.task.view.Progress;

@RunWith(RobolectricTestRunner.class)
public class TaskTest
{
	/**
	 * Set by the last open(); a second open() overwrites it, so a test that opens again destroys
	 * the previous activity first.
	 */
	private ActivityController<NativeInteractionActivity> controller;
	/**
	 * Must be set before open(); the empty default leaves the packed book unchanged.
	 */
	Map<String, String> bookFiles = Collections.emptyMap(); // book files open() replaces, path to text

	@After
	public void leave()
	{
		// Still null when a test fails before open().
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/**
	 * Loads the packed sample book as SplashActivity does, then starts the task as a page's _flash area does.
	 * The book goes without its owl frame: Robolectric's bitmap decoder drops a 9-patch's chunk.
	 */
	NativeInteractionActivity open(String path, String... packageEdit) throws Exception
	{
		// edits[3] is the package: the first packageEdit, or samplebook when none is given; it
		// also names the .bin file under target/tasks, so each package gets a book file of its
		// own.
		String[] edits = {" owlFrame=\"frames/owl.9.png\"", "", "samplebook", packageEdit.length > 0 ? packageEdit[0] : "samplebook"};
		File book = TestBooks.sampleBookWith(new File("target/tasks/" + edits[3] + ".bin"), bookFiles, edits);
		// Only create() is run for SplashActivity and for PageSelectionActivity below; later steps
		// use what their creation set up, such as getTaskGroups().
		Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra(SplashActivity.ASSETS_PATH_KEY, book.getPath())).create();
		// The name the opened task later shows in usernameText.
		SplashActivity.setUsername("Ann");
		Robolectric.buildActivity(PageSelectionActivity.class).create(); // reads the task groups of chapters.xml
		// MBookActivity's _flash branch: the group holding the path, the path's index in it
		Vector<String> paths = new Vector<String>();
		// The last group holding the path wins; when none holds it, paths stays empty and the
		// index is -1. For example, task1 in a group of task1 to task5 gives index 0.
		for (Vector<String> group : PageSelectionActivity.getTaskGroups())
			if (group.contains(path))
				paths = group;
		// These statics are read when the activity is built, so they must be set before
		// buildActivity.
		NativeInteractionActivity.currentTaskIndex = paths.indexOf(path);
		NativeInteractionActivity.taskList = paths;
		controller = Robolectric.buildActivity(NativeInteractionActivity.class, new Intent()).setup();
		// Runs what the start posted, so the task's views exist before any helper looks them up.
		idle(0);
		return controller.get();
	}

	static void idle(long ms)
	{
		// idleFor moves the clock on by ms and runs the tasks due by then; the plain idle runs
		// whatever those posted for now. idle(2000) thus completes timed work of up to two
		// seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first in child order, returning the first match; a child that holds the id is searched
	 * twice, once to test and once to return. With no match the result is null, and view(id) then
	 * throws NullPointerException.
	 */
	private static Node node(Node n, String id)
	{
		if (id.equals(n.getId()))
			return n;
		for (Node c : n.getChildren())
			if (node(c, id) != null)
				return node(c, id);
		return null;
	}

	private static View view(String id)
	{
		return node(Task.getInstance().getRootNode(), id).getView();
	}

	static void click(String id)
	{
		// performClick runs the listener at once; idle(0) then runs what it posted, so the next
		// assert sees the result.
		view(id).performClick();
		idle(0);
	}

	/** The text field inside a blank, drop list or crossword field. */
	private static TextView field(String id)
	{
		return field(view(id));
	}

	private static TextView field(View v)
	{
		// Assumes the field is a ViewGroup whose first child is its TextView; any other layout
		// throws ClassCastException.
		return (TextView) ((ViewGroup) v).getChildAt(0);
	}

	/** +1 when the view shows green, -1 red, 0 nothing. */
	private static int mark(View v)
	{
		// A bitmap is sampled at pixel (2, 2), just inside the edge; a null background or any
		// other drawable type gives colour 0, which is transparent and so no mark.
		Drawable d = v.getBackground();
		int c = d instanceof ColorDrawable ? ((ColorDrawable) d).getColor() : d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(2, 2) : 0;
		// For example, 0xFF00C000 gives green 192 minus red 0, so +1; opaque red gives -1; white
		// and grey give 0 because green equals red.
		return Color.alpha(c) == 0 ? 0 : Integer.signum(Color.green(c) - Color.red(c));
	}

	private static int mark(Drawable d)
	{
		// Wraps a drawable in a throwaway View so that images such as slides can be graded like
		// backgrounds.
		return mark(new View(RuntimeEnvironment.getApplication()) {{ setBackground(d); }});
	}

	/** Opens a drop list and picks an item as a user does. */
	private static void pick(String id, int item)
	{
		pick(view(id), item);
	}

	private static void pick(View list, int item)
	{
		// A click on the list's text field opens its AlertDialog; the pick is then read from the
		// latest dialog, so the field must open one or an older dialog is used.
		field(list).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle(0);
	}

	static int mark(String id)
	{
		return mark(view(id));
	}

	static Rect rect(String id)
	{
		return rect(view(id));
	}

	private static Rect rect(View v)
	{
		Rect r = new Rect();
		// Fills in window coordinates, so the rectangles of different views compare directly.
		v.getGlobalVisibleRect(r);
		return r;
	}

	/** Drags with a finger on the screen from the middle of one view to the middle of another. */
	static void drag(NativeInteractionActivity a, Rect from, Rect to)
	{
		// All three events share time t. The finger goes down at the centre of from, jumps to the
		// centre of to in one move and lifts there. For example, a view spanning 20 to 60 gives
		// centre 40. The 2000 ms idle lets the drop finish moving.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY(), 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to.centerX(), to.centerY(), 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to.centerX(), to.centerY(), 0));
		idle(2000);
	}

	@Test
	public void savedSolutionKeepsTheLearnersBoxesHitsAndWrongHitArea() throws Exception
	{
		NativeInteractionActivity a = open("tasks/task3.xml");
		click("cb2");
		click("ha2");
		click("bt_sol");
		// Leaving with the solution shown saves the task; coming back and hiding the solution must
		// bring back the learner's choices, not the solution's.
		a.findViewById(R.id.nextTaskView).performClick();
		a.findViewById(R.id.prevTaskView).performClick();
		click("bt_sol");
		assertEquals(0, mark("cb1"));
		assertEquals(1, mark("cb2"));
		assertFalse(view("h1").getBackground() instanceof BitmapDrawable); // no hit was picked
		click("bt_check");
		assertEquals(-1, mark("ha2"));
	}

	@Test
	public void lockedHitAreaIgnoresTaps() throws Exception
	{
		open("tasks/task3.xml");
		click("ha1");
		click("bt_check");
		// ha1 was right, so the check locked it; the second tap must not undo it, and the mark
		// stays green.
		click("ha1");
		assertEquals(1, mark("ha1"));
	}

	@Test
	public void opensFromPageAreaAndSwitchesTasksOfTheGroup() throws Exception
	{
		NativeInteractionActivity a = open("tasks/task1.xml");
		assertEquals("Ann", ((TextView) a.findViewById(R.id.usernameText)).getText().toString());
		assertEquals(0xFFFFF0E0, ((ColorDrawable) a.findViewById(R.id.mainView).getBackground()).getColor());
		assertEquals("task1", Task.getInstance().getRootNode().getId());
		assertTrue(view("button_1").isShown());
		a.findViewById(R.id.nextTaskView).performClick();
		assertEquals("task2", Task.getInstance().getRootNode().getId());
		a.findViewById(R.id.prevTaskView).performClick();
		// From task2, two steps back go to task1 and then wrap to task5, the last of the group;
		// next from task5 wraps to task1.
		a.findViewById(R.id.prevTaskView).performClick();
		assertEquals("task5", Task.getInstance().getRootNode().getId());
		a.findViewById(R.id.nextTaskView).performClick();
		assertEquals("task1", Task.getInstance().getRootNode().getId());
	}

	@Test
	public void blanksDropListAndEveryTaskButton() throws Exception
	{
		open("tasks/task2.xml");
		field("b1").setText("cow");
		pick("d1", 0);
		click("bt_check");
		assertEquals(-1, mark("c_b1"));
		assertEquals(-1, mark("c_d1"));
		// A wrong blank stays editable after the check; the right one is locked at the next check.
		assertTrue(field("b1").isFocusable());
		field("b1").setText(" Cat.  "); // spaces and one final dot do not count
		pick("d1", 1);
		click("bt_check");
		assertEquals(1, mark("c_b1"));
		assertEquals(1, mark("c_d1"));
		assertFalse(field("b1").isFocusable());
		field("d1").performClick();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // a locked list does not open

		field("b2").setText("do");
		// bt_one toggles: the first click fills b2's answer, the second brings back what the
		// learner had typed.
		click("bt_one");
		assertEquals("dog", field("b2").getText().toString());
		click("bt_one");
		assertEquals("do", field("b2").getText().toString());
		click("bt_sol");
		assertEquals("dog", field("b2").getText().toString());
		assertEquals("cat", field("b1").getText().toString());
		assertEquals(View.INVISIBLE, view("bt_check").getVisibility());
		// Hiding the solution restores the learner's text and the check button, and the green mark
		// of the earlier check survives.
		click("bt_sol");
		assertEquals("do", field("b2").getText().toString());
		assertEquals(View.VISIBLE, view("bt_check").getVisibility());
		assertEquals(1, mark("c_b1"));

		click("bt_dialog");
		assertTrue(view("hint1").isShown());
		click("bt_dialog");
		assertFalse(view("hint1").isShown());

		// Restart clears the texts and marks and unlocks the blanks.
		click("bt_re");
		assertEquals("", field("b1").getText().toString());
		assertEquals("", field("d1").getText().toString());
		assertEquals(0, mark("c_b1"));
		assertTrue(field("b1").isFocusable());
	}

	@Test
	public void nextGoesThroughTheBlanksRowByRow() throws Exception
	{
		String blank = "<blank id=\"%s\" x=\"%d\" y=\"%d\" width=\"100\" height=\"30\"><correct>a</correct></blank>";
		// In the XML the blanks come as c, b, a, while on screen a (y 100) is above b (118) and b
		// is above c (136); next must follow the screen, not the XML.
		bookFiles = Map.of("tasks/task2.xml", "<game id=\"task2\" width=\"400\" height=\"300\">" // a, b and c step down
				+ String.format(blank, "c", 280, 136) + String.format(blank, "b", 150, 118) + String.format(blank, "a", 20, 100) + "</game>");
		open("tasks/task2.xml");
		field("a").onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertTrue(field("b").isFocused());
		field("b").onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertTrue(field("c").isFocused());
	}

	@Test
	public void checkboxesHitsAndHitAreas() throws Exception
	{
		open("tasks/task3.xml");
		click("cb1");
		click("cb2");
		// h2, cb1 and ha2 are wrong picks, so the first check marks both groups and ha2 red.
		click("h2");
		click("ha2");
		click("bt_check");
		assertEquals(-1, mark("c_g1"));
		assertEquals(-1, mark("c_g2"));
		assertEquals(-1, mark("ha2"));
		click("cb2");
		click("cb3");
		click("h1"); // one hit of a group at a time
		assertFalse(view("h2").getBackground() instanceof BitmapDrawable);
		click("ha2");
		click("ha1");
		click("bt_check");
		assertEquals(1, mark("c_g1"));
		assertEquals(1, mark("c_g2"));
		assertEquals(1, mark("ha1"));
		// ha2 was tapped a second time and is no longer picked, so it shows no mark.
		assertEquals(0, mark("ha2"));
		click("cb1"); // locked
		assertEquals(1, mark("cb1"));
		click("bt_sol");
		// The solution shows the right hit h1 picked.
		assertTrue(view("h1").getBackground() instanceof BitmapDrawable);
		// Restart drops the marks and the picked hit.
		click("bt_re");
		assertEquals(0, mark("c_g1"));
		assertEquals(0, mark("ha1"));
		assertFalse(view("h1").getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void spritesOnHotAreasAndPoints() throws Exception
	{
		NativeInteractionActivity a = open("tasks/task4.xml");
		Rect homeA = rect("s_a"), homeB = rect("s_b");
		// s_b on area1 is wrong, and words1 left empty is wrong too.
		drag(a, homeB, rect("area1"));
		click("bt_check");
		assertEquals(-1, mark("c_area1"));
		assertEquals(-1, mark("c_words1"));
		click("bt_re");
		assertEquals(0, mark("c_area1"));
		drag(a, homeA, rect("area1"));
		drag(a, homeA, rect("words1"));
		drag(a, homeB, rect("words1"));
		// Moving p1 onto q2 is the wrong pairing of points, marked on c_pg.
		drag(a, rect("p1"), rect("q2"));
		click("bt_check");
		assertEquals(1, mark("c_area1"));
		assertEquals(1, mark("c_words1"));
		assertEquals(-1, mark("c_pg"));
		// Restart sends the sprites home as well as clearing the points, which is why area1 turns
		// red at the next check.
		click("bt_re");
		drag(a, rect("p1"), rect("q1"));
		click("bt_check");
		assertEquals(1, mark("c_pg"));
		assertEquals(-1, mark("c_area1")); // its sprite went home
	}

	@Test
	public void crosswordSlideShowSoundAndScrollArea() throws Exception
	{
		NativeInteractionActivity a = open("tasks/task5.xml");
		assertEquals("A", field("f2").getText().toString()); // a given letter
		// A given letter is shown but cannot be edited.
		assertFalse(field("f2").isEnabled());
		field("f1").setText("c");
		field("f3").setText("x");
		field("sb1").setText("near");
		// The check locks the right letter in f1 but leaves the wrong one in f3 editable.
		click("bt_check");
		assertEquals(-1, mark("c_cw"));
		assertFalse(field("f1").isFocusable());
		assertTrue(field("f3").isFocusable());
		field("f3").setText("T");
		field("sb1").setText("far");
		click("bt_check");
		assertEquals(1, mark("c_cw"));
		assertFalse(field("sb1").isFocusable());

		ImageView slide = (ImageView) ((ViewGroup) view("show")).getChildAt(0);
		// The first slide reads green; the prev button is gone on the first slide and the next
		// button on the last.
		assertEquals(1, mark(slide.getDrawable()));
		assertEquals(View.GONE, view("show_prev_button").getVisibility());
		click("show_next_button");
		assertEquals(-1, mark(slide.getDrawable()));
		assertEquals(View.GONE, view("show_next_button").getVisibility());
		assertEquals(View.VISIBLE, view("show_prev_button").getVisibility());

		// Every source reports a 4000 ms duration, so after 2000 ms the bar's first child must
		// have a width.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		assertEquals(View.INVISIBLE, view("bt_pause").getVisibility());
		click("bt_play");
		assertEquals(View.INVISIBLE, view("bt_play").getVisibility());
		assertEquals(View.VISIBLE, view("bt_pause").getVisibility());
		idle(2000);
		assertTrue(((ViewGroup) view("prog")).getChildAt(0).getLayoutParams().width > 0);
		click("bt_pause");
		assertEquals(View.VISIBLE, view("bt_play").getVisibility());
		// Stop resets the bar width to 0 once the posted update has run.
		click("bt_stop");
		idle(1000);
		assertEquals(0, ((ViewGroup) view("prog")).getChildAt(0).getLayoutParams().width);
		((Progress) view("prog")).setProgress(0.5); // the sound's poll, and the task is left before it is shown
		// Passes as long as leaving the task and running the posted work throws nothing.
		a.findViewById(R.id.nextTaskView).performClick();
		idle(0);
	}

	@Test
	public void answersAreSavedWhenTheTaskIsLeftAndRestoredAfterARestart() throws Exception
	{
		NativeInteractionActivity a = open("tasks/task2.xml");
		field("b1").setText("cat");
		field("b2").setText("do");
		pick("d1", 2);
		click("bt_check");
		// Leaving the task saves its answers; the check done before is restored with them.
		a.findViewById(R.id.nextTaskView).performClick();
		click("cb1");
		click("h2");
		click("ha2");
		a.findViewById(R.id.nextTaskView).performClick();
		// Lets task4's views settle before the drags.
		idle(0);
		drag(a, rect("s_a"), rect("area1"));
		drag(a, rect("p1"), rect("q1"));
		a.findViewById(R.id.prevTaskView).performClick();
		a.findViewById(R.id.prevTaskView).performClick();
		assertEquals("do", field("b2").getText().toString()); // checked again: the right locked, the wrong marked
		assertFalse(field("b1").isFocusable());
		assertEquals(1, mark("c_b1"));
		assertEquals("blue", field("d1").getText().toString());
		assertEquals(-1, mark("c_d1"));
		click("bt_sol");
		controller.pause().stop().destroy(); // the app ends with the solution shown

		// A fresh open reads the saved state, including the shown solution, so the check button
		// stays hidden.
		a = open("tasks/task2.xml");
		assertEquals("dog", field("b2").getText().toString());
		assertEquals(View.INVISIBLE, view("bt_check").getVisibility());
		click("bt_sol");
		assertEquals("do", field("b2").getText().toString());
		a.findViewById(R.id.nextTaskView).performClick();
		// task3's picks, task4's sprite and task4's points, all made before the restart, come back
		// and grade as right.
		assertEquals(1, mark("cb1"));
		assertEquals(0, mark("cb2"));
		assertTrue(view("h2").getBackground() instanceof BitmapDrawable);
		assertTrue(view("ha2").getBackground() instanceof BitmapDrawable);
		assertEquals(0, mark("ha1"));
		a.findViewById(R.id.nextTaskView).performClick();
		idle(0);
		click("bt_check");
		assertEquals(1, mark("c_area1"));
		assertEquals(1, mark("c_pg"));
		controller.pause().stop().destroy();

		open("tasks/task2.xml", "otherbook"); // another package keeps its own answers
		assertEquals("", field("b2").getText().toString());
	}

	@Test
	public void stateFilesMergeAndSplitAgain() throws Exception
	{
		// Opened only to set up the app and the task context; the state calls below take the
		// application context.
		open("tasks/task1.xml");
		Context c = RuntimeEnvironment.getApplication();
		TaskStateTable table = new TaskStateTable();
		table.setTaskState(NodeStateBean.State.hint);
		// The value holds XML special characters, so the round trip through the merged file checks
		// their escaping.
		table.put("b1", new NodeStateBean("b1", "a <b> & \"c\"", "checked"));
		Task.saveState(table, c, "tA");
		table.setTaskState(NodeStateBean.State.normal);
		Task.saveState(table, c, "tB");
		Task.saveState(new TaskStateTable() {{ setTaskState(NodeStateBean.State.checked); }}, c, "tEmpty");
		// Merges the single task files into one file, which splitting reads back; tEmpty has no
		// items and is left out.
		Task.generateStateFile(c, "samplebook", "1.0.0", "1");
		String merged = new String(Files.readAllBytes(new File(Task.getTaskStateFilePath(c)).toPath()), "UTF-8");
		assertFalse(merged.contains("tEmpty")); // a task with no answers is left out
		// The single files are deleted so that the split alone must recreate them.
		for (String id : new String[]{"tA", "tB"})
			new File(Task.getSingleTaskStateFilePath(c, id)).delete();
		Task.splitStateFileIntoSmallerOnes(c, Task.getTaskStateFilePath(c));
		assertEquals(NodeStateBean.State.hint, Task.loadState(c, "tA").getTaskState());
		assertEquals("a <b> & \"c\"", Task.loadState(c, "tA").get("b1").getValue());
		assertEquals(NodeStateBean.State.checked, Task.loadState(c, "tB").get("b1").getState());

		// a merged file without its package attributes splits into nothing; a task's file answers only its id
		File bad = new File(c.getFilesDir(), "bad.xml");
		Files.write(bad.toPath(), "<TaskStates><TaskState taskId=\"tC\" state=\"normal\"><Item id=\"x\" value=\"1\" state=\"normal\"/></TaskState></TaskStates>".getBytes("UTF-8"));
		// bad.xml lacks the package attributes, so no file for tC appears.
		Task.splitStateFileIntoSmallerOnes(c, bad.getPath());
		assertTrue(Task.loadState(c, "tC").isEmpty());
		// tA's file renamed to tD's name still names tA inside, so loading tD gives nothing.
		assertTrue(new File(Task.getSingleTaskStateFilePath(c, "tA")).renameTo(new File(Task.getSingleTaskStateFilePath(c, "tD"))));
		assertTrue(Task.loadState(c, "tD").isEmpty());
	}

	@Test
	public void menuOpensSettingsSavesTheViewAndSendsTheLog() throws Exception
	{
		NativeInteractionActivity a = open("tasks/task1.xml");
		a.findViewById(R.id.menuButton).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, menu.getListView().getAdapter().getCount()); // saving the view is off in the options
		// Item 0 starts Settings and item 1 starts SendLogActivity.
		shadowOf(menu).clickOnItem(0);
		assertEquals(Settings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.menuButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(SendLogActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		a.savePageImage(); // what the save view item does when the option is on
		// Window focus is given to the latest dialog by hand before waiting.
		ShadowDialog.getLatestDialog().onWindowFocusChanged(true);
		// Waits up to 100 × 100 ms of real time, so work on another thread can finish, while
		// idle(0) runs what it posts back; the toast then confirms the save and the dialog is
		// closed.
		for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++)
		{
			Thread.sleep(100);
			idle(0);
		}
		assertEquals(a.getString(R.string.view_saved_in_gallery_confirmation_message), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void answersGivenAfterTheSolutionIsHiddenAreGraded() throws Exception
	{
		NativeInteractionActivity a = open("tasks/task2.xml");
		click("bt_sol");
		click("bt_sol");
		// Hiding the solution must not leave its answers in place or lock the fields, so new
		// answers are graded normally.
		field("b1").setText("cat");
		pick("d1", 1);
		click("bt_check");
		assertEquals("cat", field("b1").getText().toString());
		assertEquals(1, mark("c_b1"));
		assertEquals(1, mark("c_d1"));

		a.findViewById(R.id.prevTaskView).performClick();
		a.findViewById(R.id.prevTaskView).performClick(); // the crossword of task5
		field("f1").setText("C");
		field("f3").setText("T");
		click("bt_check");
		click("bt_sol");
		click("bt_sol"); // the letters come back
		assertEquals("C", field("f1").getText().toString());
		assertEquals(1, mark("c_cw"));
		// Checking again after the solution has been hidden keeps the learner's T and stays green.
		click("bt_check");
		assertEquals("T", field("f3").getText().toString());
		assertEquals(1, mark("c_cw"));
	}

	@Test
	public void restartAfterTheSolutionKeepsOnlyTheNewAnswers() throws Exception
	{
		NativeInteractionActivity a = open("tasks/task2.xml");
		field("b1").setText("cow");
		pick("d1", 0);
		click("bt_sol");
		// Restart after the solution clears both the wrong answers and the solution.
		click("bt_re");
		field("b1").setText("cat");
		pick("d1", 1);
		click("bt_check");
		// Leaving and returning must restore only the new, right answers.
		a.findViewById(R.id.nextTaskView).performClick();
		a.findViewById(R.id.prevTaskView).performClick();
		assertEquals("cat", field("b1").getText().toString());
		assertEquals(1, mark("c_b1"));
		assertEquals("green", field("d1").getText().toString());
		assertEquals(1, mark("c_d1"));
	}

	@Test
	public void elementsWithoutIdsKeepTheirOwnAnswers() throws Exception
	{
		String list = "<droplist x=\"20\" y=\"%d\" width=\"120\" height=\"30\"><item>red</item><item>blue</item></droplist>";
		String area = "<hitArea x=\"%d\" y=\"140\" width=\"60\" height=\"40\" background=\"img/sel.png\" background_negative=\"img/bad.png\" background_positive=\"img/ok.png\"/>";
		String hot = "<hotArea x=\"200\" y=\"%d\" width=\"100\" height=\"50\" align=\"1;1\" sprite_id=\"s\"/>";
		// The test takes the root's children in XML order: 0 and 1 are drop lists, 2 and 3 are hit
		// areas, 4 is the sprite, and 5 and 6 are hot areas.
		bookFiles = Map.of("tasks/task2.xml", "<game id=\"task2\" width=\"400\" height=\"300\">"
				+ String.format(list, 20) + String.format(list, 70) + String.format(area, 20) + String.format(area, 100)
				+ "<sprite id=\"s\" x=\"20\" y=\"200\" width=\"40\" height=\"40\" background=\"img/spr_a.png\"/>"
				+ String.format(hot, 20) + String.format(hot, 100) + "</game>");
		NativeInteractionActivity a = open("tasks/task2.xml");
		Vector<Node> n = Task.getInstance().getRootNode().getChildren();
		pick(n.get(0).getView(), 0);
		pick(n.get(1).getView(), 1);
		n.get(2).getView().performClick();
		// The first hot area is index 5, because the sprite sits at 4.
		Rect hot1 = rect(n.get(5).getView());
		drag(a, rect("s"), hot1);
		a.findViewById(R.id.nextTaskView).performClick();
		a.findViewById(R.id.prevTaskView).performClick();
		idle(0);
		n = Task.getInstance().getRootNode().getChildren();
		// Each element without an id gets back its own answer: the two lists keep different items,
		// only the tapped hit area shows a picture, and the sprite stays on the first hot area.
		assertEquals("red", field(n.get(0).getView()).getText().toString());
		assertEquals("blue", field(n.get(1).getView()).getText().toString());
		assertTrue(n.get(2).getView().getBackground() instanceof BitmapDrawable);
		assertFalse(n.get(3).getView().getBackground() instanceof BitmapDrawable);
		assertTrue(hot1.contains(rect("s").centerX(), rect("s").centerY()));
	}
}
