/*
 * Turns SDK notifications into typed callbacks for the game. onUpdate logs the command and its
 * non-null arguments, then switches on the command. For commands 0 to 6, args[0] is a Boolean
 * success flag and the remaining elements depend on it; commands 7 to 10 carry a single value in
 * args[0]. Subclasses override only the empty protected hooks they need, because onUpdate is final
 * and the dispatch format is fixed.
 */
package com.galnotra.sdk.uni.inde.observer;

import android.util.Log;

import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.SkuItem;
import com.galnotra.sdk.uni.inde.model.User;

/**
 * 观察者，结构如下：<br/>
 * <code>Observer:params:{COMMAND, SUC, PARAMS_1, PARAMS_1...}</code>
 * <code>command:int</code>代表函数的命令<br/>
 * <code>suc:boolean</code>代表成功与否<br/>
 */
public class UniIndeSDKObserver extends BaseObserver {

  private static final String TAG = "UniIndeSDKObserver";
  
  /**
   * Each case casts its arguments by position, so an element of the wrong type throws
   * ClassCastException from the cast.
   */
  @Override
  public final void onUpdate(int command, Object[] args) {
    final StringBuilder logger = new StringBuilder();
    logger.append("reveived, cmd = ").append(command);

    if (args != null && args.length > 0) {
        logger.append(", {");
        for (Object arg: args) {
            if (arg != null) {
                logger.append(arg.toString()).append(",");
            }
        }
        logger.append("}");
    }
    Log.i(TAG, logger.toString());
    
    // Commands with no case here are logged and otherwise ignored.
    switch (command) {
      //登录返回
      case 0: {
        // Empty args produce no callback. On success a User is expected at args[1]. On failure an
        // Integer error code is expected at args[1] and a String message at args[2]; if those
        // elements are missing, the callback is skipped.
        if ((args == null) || (args.length < 1)) {
          break;
        }
        boolean bRet = (Boolean) args[0];
        if (bRet) {
          if (args.length >= 2) {
            User user = (User) args[1];
            onLoginSuccess(user); 
          }
        } else {
          if (args.length >= 3) {
            int errCode = (Integer) args[1];
            String errMsg = (String) args[2];
            onLoginFailed(errCode, errMsg);
          }
        }
        break;    
      }
      //支付返回
      case 1: {
        if ((args == null) || (args.length < 1)) {
          break;
        }
        boolean bRet = (Boolean) args[0];
        if (bRet) {
          if (args.length >= 2) {
            PayRequest request = (PayRequest) args[1];
            onPaySuccess(request);
          }
        } else {
          if (args.length >= 3) {
            int errCode = (Integer) args[1];
            String errMsg = (String) args[2];
            onPayFailed(errCode, errMsg);
          }
        }
        break;
      }
      // 退出返回
      case 2: {
        if ((args == null) || (args.length < 1)) {
          break;
        }
        // In this case and in commands 3, 4 and 6, the failure branch expects an Integer code at
        // args[1] and a String message at args[2].
        boolean bRet = (Boolean) args[0];
        if (bRet) {
          onQuit();
        } else {
          onQuitFailed((Integer)args[1], (String)args[2]);
        }
        break;
      }
      // 退出游戏
      case 3: {
        if ((args == null) || (args.length < 1)) {
          break;
        }
        boolean bRet = (Boolean) args[0];
        if (bRet) {
          onExit();
        } else {
          onExitFailed((Integer)args[1], (String)args[2]);
        }
        break;
      }
      // 初始化结果返回
      case 4: {
        if ((args == null) || (args.length < 1)) {
          break;
        }
        boolean bRet = (Boolean) args[0];
        if (bRet) {
          onInitSuccess();
        } else {
          onInitFailed((Integer) args[1], (String) args[2]);
        }
        break;
      }
      // 权限请求结果返回
      case 5: {
        if ((args == null) || (args.length < 1)) {
          break;
        }
        boolean bRet = (Boolean) args[0];
        // Permission results carry only the flag; neither hook receives any details.
        if (bRet) {
          onPermissionsRequestSuccess();
        } else {
          onPermissionsRequestFailed();
        }
        break;
      }

      // 查询商品列表结果返回
      case 6: {
        if ((args == null) || (args.length < 1)) {
          break;
        }
        boolean bRet = (Boolean) args[0];
        // Success expects a SkuItem[] of the products that were found at args[1] and a String[] of
        // the ids that could not be resolved at args[2], matching what BaseGoogleProxy sends for
        // command 6.
        if (bRet) {
          onSkusRequestSuccess((SkuItem[]) args[1], (String[])args[2]);
        }
        else {
          onSkusRequestFailed((Integer) args[1], (String) args[2]);
        }
        break;
      }
      // 短信验证结果返回
      case 7: {
        if ((args == null) || (args.length < 1)) {
          break;
        }
        // Commands 7 to 10 have no success flag; args[0] is the payload itself.
        onPhoneLinked((String)args[0]);
        break;
      }
      // 兑换码请求结果回调
      case 8: {
        if ((args == null) || (args.length < 1)) {
          break;
        }
        onGiftCodeRedeemed((String)args[0]);
        break;
      }
      // 查询未处理完的购买回调
      case 9: {
        if ((args == null) || (args.length < 1)) {
          break;
        }
        // Here args[0] must be a String[].
        onPurchaseResumedCallback((String[]) args[0]);
        break;
      }
      // 游戏记录
      case 10: {
        if ((args == null) || (args.length < 1)) {
          break;
        }
        onGameRecordCallback((String) args[0]);
        break;
      }
    }
  }
  
  /**
   * 游戏记录的回调函数
   * @param msg 回调参数
   */ 
  protected void onGameRecordCallback(String msg) {
  
  }  
  
  /**
   * 查询未处理完的购买回调
   * @param undonePurchases 未处理完的购买数列
   */
  protected void onPurchaseResumedCallback(String[] undonePurchases) {
  
  }
     
  /**
   * 兑换码请求结果回调
   * @param strReceiptCode 兑换成功的礼品凭证
   */
  protected void onGiftCodeRedeemed(String strReceiptCode) {
    
  }  
       
  /**
   * 短信验证返回
   * @param phoneNum 被绑定的电话号码
   */
  protected void onPhoneLinked(String phoneNum) {
    
  }
  
  /**
   * 查询商品列表失败回调
   * @param errorCode 失败错误码
   * @param errorMsg 错误信息
   */
  protected void onSkusRequestFailed(int errorCode, String errorMsg) {
    
  }

  /**
   * 查询商品列表结果成功的回调，有可能部分商品的数据无法返回。
   * @param skus 返回的商品信息
   * @param invalidSkus 获取列表失败的商品信息ID
   */
  protected void onSkusRequestSuccess(
          SkuItem[] skus, String[] invalidSkus) {
    
  }

  /**
   * 权限申请结果回调
   */
  protected void onPermissionsRequestFailed() {

  }
  
  /**
   * 权限申请成功回调
   */
  protected void onPermissionsRequestSuccess() {

  }

  /**
   * 初始化失败函数
   * @param errCode 失败错误码
   */
  protected void onInitFailed(int errCode, String errorMsg) {
    // 初始化失败
  }

  /**
   * 初始化成功函数
   */
  protected void onInitSuccess() {
    // 初始化成功
  }

  /**
   * 退出函数
   */
  protected void onExit() {
    // 退出游戏
  }

  /**
   * 退出失败
   *
   * @param errCode 失败错误码
   */
  protected void onExitFailed(int errCode, String errMsg) {
    // 退出失败，建议回退到上一层
  }

  /**
   * 退出成功
   */
  protected void onQuit() {
    // 退出成功
  }

  /**
   * 退出失败
   *
   * @param errCode 失败错误码
   */
  protected void onQuitFailed(int errCode, String errMsg) {
    // 退出失败，建议回退到上一层
  }

  /**
   * 登录成功的回调函数。
   * @param user 登录的用户账户信息
   */
  protected void onLoginSuccess(User user) {
    // 进入游戏
  }

  /**
   * 登录失败的回调函数
   * @param errCode 失败错误码
   */
  protected void onLoginFailed(int errCode, String errMsg) {
    // 操作失败，建议回退到上一层
  }

  /**
   * 支付成功回调函数
   * @param request 此次支付的返回订单号以及和游戏内产品ID
   * @see PayRequest
   */
  protected void onPaySuccess(PayRequest request) {
    // 充值成功
  }

  /**
   * 支付失败回调函数
   * @param errCode 失败错误码
   */
  protected void onPayFailed(int errCode, String errMsg) {
    // 充值失败，建议回退到上一层
  }

}
