/*
 * Contract for the object a drag starts from: it allows dragging, receives a controller, and
 * learns how each drop ended.
 */
package com.galmebex.dp.books.android.view.drag;

import android.view.View;

public interface DragSource {
    boolean allowDrag();

    /**
     * 告知drag source
     *
     * @param success
     *            Drop 是否成功
     */
    void onDropCompleted(View target, boolean success);

    void setDragController(DragController dragger);
}
