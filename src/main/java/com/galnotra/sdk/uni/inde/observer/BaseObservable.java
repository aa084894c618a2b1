/*
 * Keeps a list of weakly held observers and sends each notification to all of them. addObserver
 * registers an observer once, matched by identity, and sets how its callbacks are delivered.
 * notifyObservers copies the live observers under the object lock, then calls update on each one
 * outside the lock, so callbacks can add or remove observers without changing the current round.
 * Collected observers are skipped when notifying, but their cleared references stay in the list.
 */
package com.galnotra.sdk.uni.inde.observer;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 基础的可观察对象，管理观察者
 *
 * @param <T> 观察者类型
 */
public class BaseObservable<T extends BaseObserver> {
  /**
   * Weak references let an observer be garbage collected once nothing else holds it; registering
   * does not keep it alive.
   */
  List<WeakReference<T>> observers = new ArrayList<WeakReference<T>>();

  /**
   * 添加观察者
   *@param observer 观察者
   */
  public void addObserver(final T observer) {
    // Delivery defaults to the main thread through BaseObserver.TYPE_MAIN_THREAD_ASYNC.
    addObserver(observer, BaseObserver.TYPE_MAIN_THREAD_ASYNC);
  }

  /**
   * 添加观察者
   *@param observer 观察者
   *@param taskModel 回调使用的线程模式
   */
  public void addObserver(final T observer, int taskModel) {
    if (observer == null) {
      throw new NullPointerException("observer == null");
    }

    synchronized (this) {
      // The thread mode is applied even when the observer is already registered, so adding it
      // again only changes how it is called back.
      observer.setType(taskModel);

      if (!containsObserver(observer)) {
        observers.add(new WeakReference<T>(observer));
      }
    }
  }

  /**
   * 添加观察者
   *@param observer 观察者
   *@param handler 回调使用的handler
   */
  public void addObserver(final T observer, Handler handler) {
    if (observer == null) {
      throw new NullPointerException("observer == null");
    }

    synchronized (this) {
      observer.setHandler(handler);
      if (!containsObserver(observer)) {
        observers.add(new WeakReference<T>(observer));
      }
    }

  }

  /**
   * @return 观察者的数量
   */
  public int countObservers() {
      // The count includes references whose observers have already been collected.
      return this.observers.size();
  }

  /**
   * 移除观察者
   * @param observer 观察者
   */
  public synchronized void deleteObserver(T observer) {
      if (observer == null) {
         return;
      }

      WeakReference<T> ref;
      for (int i = 0; i < observers.size(); i++) {
          ref = observers.get(i);
          if ((null != ref) && (ref.get() == observer)) {
              // Decrementing i after a removal makes the loop re-check the element that shifted
              // into this index, so every entry for the observer is removed.
              observers.remove(i--);
          }
      }
  }

  /**
   * 移除所有的观察者
   */
  public synchronized void deleteObservers() {
      observers.clear();
  }

  /**
   * @return 检查是否有该观察者
   */
  public synchronized boolean containsObserver(T observer) {
      if (observer == null) {
          return false;
      }

      for (WeakReference<T> ref : observers) {
          if ((null != ref) && (ref.get() == observer)) {
              return true;
          }
      }

      return false;
  }

  /**
   * 通知所有观察者
   * @param arg 参数，建议为数组，传递的为第一个为int类型command，其余为相关参数。
   */
  public void notifyObservers(Object... arg) {
      List<T> tmpObservers;
      synchronized (this) {
          tmpObservers = new ArrayList<T>();
          addAllObservers(tmpObservers, observers);
      }

      if (null != tmpObservers) {
          for (T observer : tmpObservers) {
              // Passing arg as the data lets BaseObserver split it: notifyObservers(1, true, req)
              // yields the array {1, true, req}, which is read as command 1 with extras {true,
              // req}.
              observer.update(this, arg);
          }
      }
  }
  
  private void addAllObservers(List<T> outObservers, List<WeakReference<T>> observers) {
      if ((outObservers == null) || (observers == null)) {
          return;
      }

      T temp;
      for (WeakReference<T> ref : observers) {
          if (null == ref) {
              continue;
          }
          temp = ref.get();
          if (null == temp) {
              continue;
          }
          
          outObservers.add(temp);
      }
  }    
}
