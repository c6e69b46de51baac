/*
 * Callback interface with a single no-argument onClick method.
 */
package com.dramero.listener;

/**
 * 可拖动组件点击监听器
 */
public interface MoveableListener {
    void onClick();
}
