/*
 * Base for SDK callback receivers: it decides which thread a notification runs on and unpacks it
 * into a command and arguments. setType or setHandler picks the Handler that update uses. With a
 * null Handler, update runs the callback at once on the notifying thread; otherwise it posts the
 * callback to that Handler. Subclasses implement onUpdate.
 */
package com.galnotra.sdk.uni.inde.observer;

import android.os.Handler;
import android.os.Looper;

/**
 * SDK内部观察者抽象类
 *
 */
public abstract class BaseObserver {
  /**
   * 回调的默认时间在主线程
   */
  public static final int TYPE_MAIN_THREAD_ASYNC = 0;
  /**
   * 回调的默认时间在当前线程同步调用
   */
  public static final int TYPE_CURRENT_THREAD_SYNC = 1;
  /**
   * 回调的默认时间在当前线程异步中调用
   */
  public static final int TYPE_CURRENT_THREAD_ASYNC = 2;
  
  /**
   * 默认回调的时间
   */
  private Handler mHandler = new Handler(Looper.getMainLooper());
  
  /**
   * A value other than the three TYPE_ constants leaves the current Handler unchanged.
   * TYPE_CURRENT_THREAD_ASYNC binds to the Looper of the thread that calls setType, which is the
   * thread calling addObserver.
   */
  public void setType(int type) {
    switch (type) {
      case TYPE_MAIN_THREAD_ASYNC: {
        mHandler = new Handler(Looper.getMainLooper());
        break;
      }
      case TYPE_CURRENT_THREAD_SYNC: {
        mHandler = null;
        break;
      }
      case TYPE_CURRENT_THREAD_ASYNC: {
          mHandler = new Handler(Looper.myLooper());
          break;
      }
    }
  }
    
    
  
  public void setHandler(Handler handler) {
    this.mHandler = handler;
  }
  
  /**
   * 第一步接收到回调
   * @param o 被观察者
   * @param data 参数，推荐为数组，第一个为int类型的command，其余的为参数
   */
  public final void update(final BaseObservable o, final Object data) {
    if (mHandler != null) {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          updateInternal(o, data);
        }
      });
    } else {
      updateInternal(o, data);
    }
    
  }
  
  private void updateInternal(BaseObservable o, Object data) {
    // Data that is not an Object[], or whose first element is not an Integer, is dropped without a
    // callback. For {4, true}, command is 4 and args is {true}; for {4}, args is an empty array.
    if ((o instanceof BaseObservable) && (data instanceof Object[])) {
      Object[] argsBody = (Object[]) data;
      if (argsBody.length > 0) {
        Object commandObj = argsBody[0];
        if (commandObj instanceof Integer) {
          Object[] extra = new Object[argsBody.length-1];
          for (int i = 1; i < argsBody.length; i ++) {
            extra[i-1] = argsBody[i];
          }
          int command = (Integer) commandObj;
          onUpdate(command, extra);
        }
      }
    }
  }
  
  /**
   * 如果通知时参数为数组则传进来的就是数组这里也要数组
   * @param command 整数：默认
   * @param args Object数组：扩展
   */
  protected abstract void onUpdate(int command, Object[] args);
}
