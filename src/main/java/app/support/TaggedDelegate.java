/*
 * A single class that implements many unrelated callback and factory interfaces and routes each
 * call to the object held in target, with kind telling some variants apart. Each constructor fixes
 * kind and builds or stores a target that later calls cast back to the type they expect, so a
 * method only works on an instance whose target has that type. The two menu hover methods share
 * the handler in the target's i field: c posts a delayed runnable tagged with the hovered menu,
 * and i removes the callbacks posted for that menu. The methods e and toString switch on kind to
 * pick their result.
 */
package app.support;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.MenuItemHoverListener;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ActionProvider$VisibilityListener;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.r0_2;
import androidx.core.view.v1_2;
import androidx.core.view.x1_2;
import androidx.lifecycle.ViewModelProvider$Factory;
import androidx.profileinstaller.ProfileInstallReceiver;
import androidx.profileinstaller.ProfileInstaller$DiagnosticsCallback;

import com.bumptech.glide.load.data.DataRewinder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.util.pool.FactoryPools$Factory;
import com.google.android.material.resources.CancelableFontCallback$ApplyFont;
import com.google.android.material.shape.ShapeAppearancePathProvider$PathListener;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import checks.NullChecks;
import compat.ObjectUtils;
import internal.WorkerThreadFactory;
import layout.ChildParams;
import loader.DelegatingModelLoader;
import nodes.NodeInfo;
import nodes.NodeProvider;
import okhttp3.internal.concurrent.TaskRunner$Backend;
import pool.PooledEntry;
import retrofit2.Converter;
import tasks.TaskBackend;
import text.TextViewWrapper;
import threads.ThreadDefaults;
import util.CharTable;
import viewmodel.CreationArgs;
import viewmodel.ModelInitializer;

public class TaggedDelegate implements
        MenuItemHoverListener,
        ActionProvider$VisibilityListener,
        ResourceTranscoder,
        FactoryPools$Factory,
        CancelableFontCallback$ApplyFont,
        TaskRunner$Backend,
        ViewModelProvider$Factory,
        ProfileInstaller$DiagnosticsCallback,
        Converter,
        OnApplyWindowInsetsListener,
        ModelLoaderFactory,
        ShapeAppearancePathProvider$PathListener,
        DataRewinder {


    /**
     * Tag that selects behaviour in e and toString; each constructor sets it once, for example 10
     * for the thread pool and 14 for initializer arrays.
     */
    public final int kind;
    /**
     * The object every interface method casts and works on; its type must match the method being
     * called, or the cast throws ClassCastException.
     */
    public Object target;

    /**
     * Takes a ready-made target and stores kind as given, with no check that the two fit together.
     */
    public TaggedDelegate(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void b() {
    }

    /**
     * Runs when the pointer enters an item: it clears every pending callback on the parent's
     * handler, finds the hovered menu in the parent's list k, and posts a runnable 200 ms ahead
     * with that menu as its token so that i can cancel it.
     */
    @Override
    public void c(androidx.appcompat.view.menu.n_2 menu, androidx.appcompat.view.menu.p_2 item) {
        var parent = (androidx.appcompat.view.menu.j_2) target;

        // Cancel the previous runnable, if any
        parent.i.removeCallbacksAndMessages(null);

        // Stays null when the hovered menu is the last entry; with three menus and a match at
        // index 2, nextIndex is 3, which is out of range.
        androidx.appcompat.view.menu.i_2 nextMenuInfo = null;
        var menuInfos = parent.k;
        int menuIndex = -1;
        for (int i = 0, size = menuInfos.size(); i < size; i++) {
            var menuInfo = (androidx.appcompat.view.menu.i_2) menuInfos.get(i);
            // Menus are matched by identity, not by equals.
            if (menu == menuInfo.b) {
                menuIndex = i;
                var nextIndex = i + 1;
                if (nextIndex < menuInfos.size()) {
                    nextMenuInfo = (androidx.appcompat.view.menu.i_2) menuInfos.get(nextIndex);
                }
                break;
            }
        }
        // The hovered menu is not one of the shown menus
        if (menuIndex == -1) {
            return;
        }

        // Post new runnable
        parent.i.postAtTime(new androidx.appcompat.view.menu.h(this, nextMenuInfo, item, menu), menu,
                SystemClock.uptimeMillis() + 200L);
    }

    /**
     * Passes the payload to the Converter held in target and wraps the result in an Optional, so a
     * null result comes back as an empty Optional instead of null.
     */
    @Override
    public Object d(Object lrtDictionary) {
        var label = (ResponsePayload) lrtDictionary;
        return Optional.ofNullable(((Converter) target).d(label));
    }

    /**
     * Kind 6 builds a k_2 from the c and d fields of a b_2 target; every other kind builds a t_2
     * from the seven fields a to g of an n_2 target.
     */
    @Override
    public Object e() {
        return switch (this.kind) {
            case 6 -> {
                var dom = (androidx.appcompat.widget.b0_2) target;
                yield new com.bumptech.glide.load.engine.k_2((com.bumptech.glide.load.engine.o_2) dom.c,
                        (InstancePool) dom.d);
            }
            default -> {
                var job = (com.bumptech.glide.load.engine.n_2) target;
                yield new com.bumptech.glide.load.engine.t_2(job.a, job.b, job.c, job.d, job.e, job.f, job.g);
            }
        };
    }

    /**
     * Rewinds the ByteBuffer in target to position 0 and returns that same buffer, so the next
     * reader starts at its first byte; the limit and contents are left as they are.
     */
    @Override
    public Object f() {
        var bitmapPool = (ByteBuffer) target;
        ((Buffer) bitmapPool).position(0);
        return bitmapPool;
    }

    /**
     * Only writes a debug log line under the ProfileInstaller tag.
     */
    @Override
    public void g() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Maps a result code to its name, logs it, and passes the code to the ProfileInstallReceiver
     * held in target.
     */
    @Override
    public void h(int code, Object data) {
        // Codes without a case, such as 0 or 9, keep the empty message and are still logged and
        // stored.
        String msg = "";
        switch (code) {
            case 1 -> msg = "RESULT_INSTALL_SUCCESS";
            case 2 -> msg = "RESULT_ALREADY_INSTALLED";
            case 3 -> msg = "RESULT_UNSUPPORTED_ART_VERSION";
            case 4 -> msg = "RESULT_NOT_WRITABLE";
            case 5 -> msg = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
            case 6 -> msg = "RESULT_BASELINE_PROFILE_NOT_FOUND";
            case 7 -> msg = "RESULT_IO_EXCEPTION";
            case 8 -> msg = "RESULT_PARSE_EXCEPTION";
            case 10 -> msg = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
            case 11 -> msg = "RESULT_DELETE_SKIP_FILE_SUCCESS";
        }

        // Codes 6, 7 and 8 are logged as errors with data as the throwable, so for these codes
        // data must be a Throwable or null, or the cast throws.
        if (code == 6
                || code == 7
                || code == 8) {
            Log.e("ProfileInstaller", msg, (Throwable) data);
        } else {
            Log.d("ProfileInstaller", msg);
        }

        ((ProfileInstallReceiver) target).setResultCode(code);
    }

    /**
     * Runs when the pointer leaves an item and removes only the callbacks whose token is this
     * menu, which is the token c uses when it posts.
     */
    @Override
    public void i(androidx.appcompat.view.menu.n_2 menu, MenuItem item) {
        ((androidx.appcompat.view.menu.j_2) target).i.removeCallbacksAndMessages(menu);
    }

    /**
     * Wraps the given resource together with the Resources held in target in a c_2; a null input
     * returns null.
     */
    @Override
    public Resource j(Resource toTranscode, com.bumptech.glide.load.f_2 options) {
        var resources = (Resources) target;
        return toTranscode == null ? null :
                new com.bumptech.glide.load.resource.bitmap.c_2(resources, toTranscode);
    }

    /**
     * When the insets differ from the stored q, this stores them, records in r_3 whether d() is
     * positive, and requests a new layout; equal insets skip all of this.
     */
    @Override
    public x1_2 k(View v, x1_2 insets2) {
        v1_2 insets = insets2.a;
        var parent = ((CoordinatorLayout) target);
        if (!ObjectUtils.equals(parent.q, insets2)) { // The insets have changed, so store and apply them.
            parent.q = insets2;

            int c = insets2.d();
            boolean hasInset = c > 0;
            parent.r_3 = hasInset;
            // Drawing is turned off only when there is no inset and no background; d() of 0 with a
            // null background sets willNotDraw to true.
            parent.setWillNotDraw(!hasInset && parent.getBackground() == null);

            if (!insets.m()) {
                for (int i = 0, count = parent.getChildCount(); i < count; i++) {
                    View child = parent.getChildAt(i);
                    WeakHashMap viewMap = r0_2.a;
                    if (androidx.core.view.b0_2.b(child)) {
                        ChildParams params = (ChildParams) child.getLayoutParams();
                        if (params.behavior != null && insets.m()) {
                            break;
                        }
                    }
                }
            }

            parent.requestLayout();
        }
        // Both branches return the same insets object that was passed in.
        return insets2;
    }

    /**
     * Ignores the multi-factory argument and builds a new DelegatingModelLoader around the g held
     * in target on every call.
     */
    @Override
    public ModelLoader l(com.bumptech.glide.load.model.w multiFactory) {
        return new DelegatingModelLoader((com.bumptech.glide.load.model.g) target);
    }

    /**
     * Scans every initializer in the array from the kind 14 constructor for one whose modelClass
     * equals the requested class, and throws IllegalArgumentException naming the class when none
     * matches.
     */
    @Override
    public androidx.lifecycle.g0_2 m(Class modelClass, CreationArgs extras) {
        var viewModelInitializers = (ModelInitializer[]) target;
        androidx.lifecycle.d0_2 modelProvider = null;
        for (ModelInitializer initializer : viewModelInitializers) {
            if (initializer.modelClass.equals(modelClass)) {
                modelProvider = new androidx.lifecycle.d0_2();
            }
        }
        if (modelProvider == null) {
            throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
        }
        return modelProvider;
    }

    public NodeInfo findSlot(int slot) {
        return null;
    }

    /**
     * Rejects a null runnable, then hands it to the pool in target; with the pool from the
     * WorkerThreadFactory constructor, the SynchronousQueue holds no tasks, so each task goes
     * straight to an idle or new thread.
     */
    public void execute2(androidx.activity.j_2 runnable) {
        NullChecks.checkNotNull("runnable", runnable);
        var executor = (ThreadPoolExecutor) target;
        executor.execute(runnable);
    }

    public NodeInfo resolveIndex(int index) {
        return null;
    }

    public boolean handleTransaction(int code, int flags, Bundle params) {
        return false;
    }

    /**
     * Clears the entry's data and state so the pool keeps no references to them, then appends it
     * to the ArrayDeque in target; the method is synchronized on this delegate because ArrayDeque
     * has no locking of its own.
     */
    public synchronized void recycle(PooledEntry taskInfo) {
        taskInfo.data = null;
        taskInfo.state = null;
        var taskInfoPool = (ArrayDeque) target;
        taskInfoPool.offer(taskInfo);
    }

    @Override
    public String toString() {
        return switch (this.kind) {
            // Wraps the String target in angle brackets, so a target of abc prints as <abc>.
            case 20 -> "<" + (String) target + ">";
            default -> super.toString();
        };
    }

    //------------------------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------------------------

    public TaggedDelegate(WorkerThreadFactory threadFactory) {
        // An unbounded cached pool: no core threads, up to Integer.MAX_VALUE threads, and idle
        // threads end after 60 seconds.
        kind = 10;
        target = new ThreadPoolExecutor(
                0,
                Integer.MAX_VALUE,
                60L,
                TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                threadFactory);
    }

    /**
     * The target is an EditTextWrapper around the view, not the view itself.
     */
    public TaggedDelegate(EditText editText) {
        kind = 12;
        target = new EditTextWrapper(editText);
    }

    /**
     * The target is a TextViewWrapper around the view, not the view itself.
     */
    public TaggedDelegate(TextView textView) {
        kind = 13;
        target = new TextViewWrapper(textView);
    }

    /**
     * Rejects a null array up front and stores it without a copy, so later changes to the array
     * are seen by m.
     */
    public TaggedDelegate(ModelInitializer[] initializers) {
        kind = 14;
        NullChecks.checkNotNull("initializers", initializers);
        target = initializers;
    }

    /**
     * Picks the target from the kind: 3 leaves it null, 8 makes an empty ArrayDeque, 11 an
     * insertion-ordered LinkedHashSet, 19 a g built with 1, 22 a NodeProvider, and any other kind
     * a TaskBackend on the default thread factory.
     */
    public TaggedDelegate(int i2) {
        kind = i2;
        switch (i2) {
            case 3:
                break;
            case 8: {
                char[] chars = CharTable.CHARS;
                target = new ArrayDeque<>(0);
                break;
            }
            case 11: {
                var todoQueue = new LinkedHashSet<>();
                target = todoQueue;
                break;
            }
            case 19: {
                target = new com.bumptech.glide.load.model.g(1);
                break;
            }
            case 22: {
                // The NodeProvider receives this delegate while its target is still null; target
                // is set only after the NodeProvider constructor returns.
                target = new NodeProvider(this);
                break;
            }
            default:
                NullChecks.checkNotNull("timeUnit", TimeUnit.MINUTES);
                TaskBackend realBackend = new TaskBackend(ThreadDefaults.factory);
                target = realBackend;
                break;
        }
    }

    public TaggedDelegate(com.bumptech.glide.f_2 configuration) {
        kind = 5;
        // Stores a read-only copy of the configuration's map a, so later changes to that map are
        // not seen and writes through target throw UnsupportedOperationException.
        target = Collections.unmodifiableMap(new HashMap(configuration.a));
    }
}
