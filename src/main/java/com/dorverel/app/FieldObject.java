/*
 * Builds a map object from a byte stream and paints it on the field. readFrom constructs the
 * instance, which registers itself with Event, then sets position, layer and animation and starts
 * an action. draw refreshes the relative position before painting through the inherited renderer,
 * and reset unregisters before the parent clears its state.
 */
package com.dorverel.app;

import com.dorverel.engine.ByteStream;

// 场景物体 - 继承Sprite，在地图上渲染
public final class FieldObject extends Sprite {

    // ========== 创建阶段 ==========
    // 新建FieldObject：注册事件，设置数据
    public FieldObject() {
        // 初始化数据
        setData(new byte[]{(byte) 5});
        // 注册到Event系统
        Event.register(this);
    }

    // 工厂方法：从数据流创建场景物体
    // 格式：[图层][位置X][位置Y][动画Idx][动作]，之后跳过一个值
    public static FieldObject readFrom(ByteStream stream) {
        // Reads must keep this order and these widths: one unsigned short, four signed shorts,
        // then one skipped byte; otherwise every later field shifts.
        FieldObject obj = new FieldObject();

        // 读取参数
        int layerType = stream.readUnsignedShort();
        short posX = stream.readShort();
        short posY = stream.readShort();
        short animIdx = stream.readShort();
        short actionCode = stream.readShort();

        // 跳过一个值（不使用）
        stream.readByte();

        // 设置世界坐标
        obj.setScreenX(posX);
        // ensureView runs after the animation id is set and before setAction, so the action plays
        // on a view built for that animation.
        obj.setScreenY(posY);
        // 设置图层类型
        obj.setLayer(layerType);

        // 预设动画Idx
        obj.setAnimId(animIdx);
        // 确保视图对象已创建
        obj.ensureView();
        // 播放动作
        obj.setAction(actionCode, -1);

        return obj;
    }

    // ========== 事件处理 ==========

    // 处理触发事件：默认不需要特殊处理
    @Override
    public final boolean handleEvent(Event event) {
        // Returns false, so the event is never consumed here.
        return false;
    }

    // ========== 渲染阶段 ==========

    // 绘制FieldObject：更新相对坐标 + 渲染
    @Override
    public final void draw() {
        // 更新相对坐标
        updateRelPos();
        // 如果有视图，执行渲染
        if (renderer != null) {
            // 设置绘制起点
            renderer.setAnchor(relX, relY);
            // 绘制视图
            renderer.paint();
        }
    }

    // 更新FieldObject视图
    @Override
    protected final void update() {
        // 更新视图
        updateView();
    }

    // 重置FieldObject：反注册事件 + 清理状态
    @Override
    public final void reset() {
        // 从Event系统反注册
        Event.unregister(this);
        // Unregistering undoes the registration made in the constructor before the parent reset
        // runs.
        super.reset();
    }
}
