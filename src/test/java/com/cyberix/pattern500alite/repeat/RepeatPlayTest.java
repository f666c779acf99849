package com.cyberix.pattern500alite.repeat;

import static com.cyberix.pattern500alite.TestSupport.app;
import static com.cyberix.pattern500alite.TestSupport.runUntil;
import static com.cyberix.pattern500alite.TestSupport.serviceForBind;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cyberix.pattern500alite.R;
import com.cyberix.pattern500alite.db.RepeatDBAdapter;
import com.cyberix.pattern500alite.players.RepeatPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RepeatPlayTest {
    private RepeatPlayerService service;

    /** Lecture 1, all sentences, played as RepeatChooseActivity's start sends it. */
    private RepeatPlayActivity open(int repeat, int speed) {
        ArrayList<Map<String, Integer>> sentences = new ArrayList<>();
        for (int s = 1; s <= 3; s++) {
            Map<String, Integer> map = new HashMap<>();
            map.put("Lecture", 1);
            map.put("Sentence", s);
            map.put("mLength", 1200);
            map.put("fLength", 1200);
            sentences.add(map);
        }
        service = serviceForBind(RepeatPlayerService.class, new Intent(app(), RepeatPlayerService.class)
                .putExtra("repeat", repeat).putExtra("speed", speed).putExtra("sentences", sentences));
        Intent intent = new Intent(app(), RepeatPlayActivity.class).putExtra("START", 1).putExtra("END", 1)
                .putExtra("REPEAT", repeat).putExtra("TYPE", 0).putExtra("SPEED", speed);
        RepeatPlayActivity activity = Robolectric.buildActivity(RepeatPlayActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(RepeatPlayActivity activity) {
        return ((TextView) activity.findViewById(R.id.content)).getText().toString();
    }

    private static int count(int sentence) {
        RepeatDBAdapter db = new RepeatDBAdapter(app());
        db.open();
        int count = db.sentencesForLecture(1).get(sentence - 1).get("Repeat");
        db.close();
        return count;
    }

    @Test
    public void playsEachSentenceTheChosenNumberOfTimesThenStops() {
        RepeatPlayActivity activity = open(2, 2);
        activity.findViewById(R.id.repeat_play).performClick();
        assertTrue(text(activity).startsWith("I'm reading a book.\n\n나는 책을 읽고 있어."));

        assertTrue(runUntil(() -> text(activity).startsWith("I'm cooking dinner."), 20000));
        assertEquals(2, count(1));
        assertTrue(runUntil(() -> text(activity).equals(activity.getString(R.string.repeat_default)), 30000));
        assertEquals(2, count(2));
        assertEquals(2, count(3));
    }
}
