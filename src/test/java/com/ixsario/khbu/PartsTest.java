package com.ixsario.khbu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsario.khbu.adapter.GuidePagerAdapter;
import com.ixsario.khbu.adapter.SimpleBaseAdapter;
import com.ixsario.khbu.weight.LoadingDialog;
import com.ixsario.khbu.weight.dialog.BaseDilog;
import com.ixsario.khbu.weight.dialog.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The dialogs and adapters offered as parts. */
public class PartsTest extends AppTestBase {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final List<Boolean> choices = new ArrayList<>();

    @Test
    public void shareDialogReportsTargetThenCloses() {
        List<Integer> targets = new ArrayList<>();
        for (int id : new int[]{R.id.tvFriends, R.id.tvMoments}) {
            new ShareDialog(activity, targets::add).builder().show();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(id).performClick();
            assertFalse(dialog.isShowing());
        }
        assertEquals(Arrays.asList(0, 1), targets);
    }

    @Test
    public void baseDialogShowsTextsAndReportsChoiceWithoutClosing() {
        new BaseDilog(activity, choices::add).builder().setTitle("温馨提示").setMsg("").setSubmit("去授权").show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("温馨提示", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("", ((TextView) dialog.findViewById(R.id.tvMsg)).getText().toString());
        assertEquals("去授权", ((TextView) dialog.findViewById(R.id.tvSubmit)).getText().toString());
        dialog.findViewById(R.id.tvSubmit).performClick();
        dialog.findViewById(R.id.tvCancel).performClick();
        assertEquals(Arrays.asList(true, false), choices);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void loadingDialogClosesOnLastMatchingDismiss() {
        LoadingDialog loading = LoadingDialog.createDialog(activity);
        loading.show();
        loading.show();
        loading.dismiss();
        assertTrue(loading.isShowing());
        loading.dismiss();
        assertFalse(loading.isShowing());
        loading.show();
        loading.show();
        loading.allDismiss();
        assertFalse(loading.isShowing());
        loading.show();
        loading.show();
        loading.dismiss();
        assertTrue(loading.isShowing());
    }

    @Test
    public void guidePagerShowsItsThreePages() {
        GuidePagerAdapter pager = new GuidePagerAdapter();
        FrameLayout container = new FrameLayout(activity);
        assertEquals(3, pager.getCount());
        for (int i = 0; i < 3; i++) {
            Object page = pager.instantiateItem(container, i);
            assertTrue(pager.isViewFromObject(container.getChildAt(i), page));
            assertTrue(((ImageView) page).getDrawable() != null);
        }
        pager.destroyItem(container, 0, container.getChildAt(0));
        assertEquals(2, container.getChildCount());
    }

    @Test
    public void simpleAdapterReplacesAppendsAndDeletes() {
        List<String> first = new ArrayList<>(Arrays.asList("a", "b"));
        SimpleBaseAdapter<String> adapter = new SimpleBaseAdapter<>(activity, new ArrayList<>());
        adapter.addAll(first);
        assertSame(first, adapter.getAllList());
        adapter.addList(Arrays.asList("c"));
        adapter.deletItem(0);
        assertEquals(Arrays.asList("b", "c"), first);
        assertEquals(2, adapter.getCount());
    }
}
