/*
 * Robolectric tests of sprites on hot areas, run through the TaskTest helpers, which are imported
 * statically, and through a TaskTest instance. That instance's open() loads the sample book and
 * starts the task. Its leave() tears the activity down after each test. Placement is judged on
 * screen: a sprite counts as on an area when its centre lies inside the area's visible rectangle.
 * For multiple sprites, the test counts the Sprite views found in the window's view tree.
 */
package pl.evrelia.mbook.task;

import static org.junit.Assert.*;
import static pl.evrelia.mbook.task.TaskTest.*;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.evrelia.mbook.macmillan.R;
import pl.evrelia.mbook.task.node.Task;
import pl.evrelia.mbook.task.view.Sprite;

/** Sprites on hot areas: solution on and off, task switch, drops and a multiple sprite. */
@RunWith(RobolectricTestRunner.class)
public class SpriteTest
{
	/** A multiple sprite, area2 just below area1, area3 beside them. */
	private static final String AREAS = """
		<game id="task4" width="400" height="300">
			<sprite id="s_m" x="20" y="20" width="40" height="40" background="img/spr_a.png" multiple="true"/>
			<hotArea id="area1" x="20" y="100" width="100" height="50" align="1;1" sprite_id="s_m"/>
			<hotArea id="area2" x="20" y="160" width="100" height="30" align="1;1" sprite_id="s_m"/>
			<hotArea id="area3" x="200" y="100" width="100" height="50" align="1;1" sprite_id="s_m"/>
			<button id="bt_sol" x="70" y="250" width="40" height="40" background="img/sol.png" background_pressed="img/pressed.png" type="help"/>
		</game>""";

	/**
	 * Holds the controller and bookFiles, so open() must be called on this instance for leave() to
	 * destroy what it started; the static helpers read Task.getInstance(), so only one task is
	 * open at a time.
	 */
	private final TaskTest task = new TaskTest();

	@After
	public void leave()
	{
		task.leave();
	}

	private static boolean on(Rect sprite, String area)
	{
		// Rect.contains is half-open, so a centre exactly on the area's right or bottom edge does
		// not count as on it.
		return rect(area).contains(sprite.centerX(), sprite.centerY());
	}

	/** How many sprites the screen shows on the area. */
	private static int spritesOn(View v, String area)
	{
		// Children are counted first, then the view itself; a Sprite with no visible part makes
		// getGlobalVisibleRect false and is not counted.
		int n = 0;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				n += spritesOn(((ViewGroup) v).getChildAt(i), area);
		Rect r = new Rect();
		return n + (v instanceof Sprite && v.getGlobalVisibleRect(r) && on(r, area) ? 1 : 0);
	}

	@Test
	public void solutionOnAndOffGivesTheAnswerBackAndTheNextTaskOpensWhileSpritesFlyHome() throws Exception
	{
		NativeInteractionActivity a = task.open("tasks/task4.xml");
		// s_b goes to words1 and area1 stays empty, so the check marks c_area1 red.
		drag(a, rect("s_b"), rect("words1"));
		click("bt_check"); // area1 is empty
		click("bt_sol");
		idle(2000);
		// Hiding the solution must bring back the learner's layout, including the red mark of the
		// earlier check.
		click("bt_sol");
		assertEquals(-1, mark("c_area1"));
		idle(100);
		assertTrue(on(rect("s_b"), "words1"));
		// The switch comes only 100 ms after the solution is hidden, while sprite movement may
		// still be running, and it must still reach task5.
		a.findViewById(R.id.nextTaskView).performClick();
		idle(1000);
		assertEquals("task5", Task.getInstance().getRootNode().getId());
	}

	@Test
	public void aMultipleSpriteDropsOnTheNearestAreaAndTheSolutionPutsACopyOnEach() throws Exception
	{
		task.bookFiles = Map.of("tasks/task4.xml", AREAS);
		NativeInteractionActivity a = task.open("tasks/task4.xml");
		Rect r = rect("area1");
		// In task units area1 spans y 100 to 150 and area2 spans 160 to 190, so y sits at 140:
		// inside area1 and 20 units above area2.
		int y = r.bottom - r.height() / 5; // 10 of its 50 units above its bottom
		drag(a, rect("s_m"), new Rect(r.centerX(), y, r.centerX(), y));
		assertEquals(1, spritesOn(a.getWindow().getDecorView(), "area1"));
		assertEquals(0, spritesOn(a.getWindow().getDecorView(), "area2"));
		// With the solution shown, the multiple sprite gives one copy to every area that names it;
		// the area id is the assert message, so a failure names the area.
		click("bt_sol");
		idle(2000);
		for (String area : new String[]{"area1", "area2", "area3"})
			assertEquals(area, 1, spritesOn(a.getWindow().getDecorView(), area));
	}

	@Test
	public void aDragTheSystemCancelsStillPlacesTheSpriteAndTheNextDragIsTaken() throws Exception
	{
		NativeInteractionActivity a = task.open("tasks/task4.xml");
		Rect from = rect("s_a"), to = rect("area1");
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY(), 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to.centerX(), to.centerY(), 0));
		// ACTION_CANCEL ends the gesture instead of ACTION_UP; the check at the end proves s_a
		// still landed on area1, and the next drag proves no drag was left hanging.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, to.centerX(), to.centerY(), 0));
		idle(2000);
		drag(a, rect("s_b"), rect("words1"));
		assertTrue(on(rect("s_b"), "words1"));
		click("bt_check");
		assertEquals(1, mark("c_area1"));
	}
}
