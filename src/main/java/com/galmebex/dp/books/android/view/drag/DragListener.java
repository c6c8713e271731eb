package com.galmebex.dp.books.android.view.drag;

/**
 * Listener 界面，提供onDragStart, onDragging , onDragEnd
 *
 */
public interface DragListener {
    /**
     *
     * 拖動開始 觸發
     *
     * @param dragSource
     * @param info
     * @param dragAction
     */
    void onDragStart(DragSource dragSource, Object info, int dragAction);

    /**
     * 拖動中 觸發
     *
     * @param x
     * @param y
     */
    void onDragging(int x, int y);

    /**
     *
     * 拖動結束
     *
     */
    void onDragEnd();
}
