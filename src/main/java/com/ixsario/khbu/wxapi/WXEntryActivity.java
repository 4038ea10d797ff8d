/*
 * Receives WeChat callbacks for both login and share, telling them apart by a stored isLoginWeiXin
 * flag. A successful login yields a code that is exchanged for an access token and openid (request
 * 0), and then for the user profile (request 1). The raw profile JSON is posted on the EventBus
 * tag SUBSCRIBERCONFIG_WX_LOGIN_USERENTITY. Share results only show a toast before the activity
 * closes.
 */
package com.ixsario.khbu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ixsario.khbu.command.MyApplication;
import com.ixsario.khbu.http.OkhttpUtils;
import com.ixsario.khbu.utils.SharedUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler,OkhttpUtils.OkHttpListener {
    private String strCode;
    private OkhttpUtils okhttpUtils;
    /**
     * Lets the SDK parse the intent and call back onReq or onResp on this activity.
     */
    private void handleIntent(Intent intent){
        MyApplication.api.handleIntent(intent, this);
    }

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // handleIntent runs before okhttpUtils is assigned, so if the callback reaches getToken
        // the field is still null; getToken and getUserInfo create it on demand for that case.
        handleIntent(getIntent());
        okhttpUtils=new OkhttpUtils(this,this);
    }

    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it instead of the one that started
        // the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Requests coming from WeChat are not handled; the activity just closes.
     */
    public void onReq(BaseReq req){
        finish();
    }

    public void onResp(BaseResp resp){
        boolean isLogin = SharedUtils.getBooleanSharedPreferences(this,"isLoginWeiXin");
        // The flag is cleared on every response, so a later share callback is not taken for a
        // login; it must be set to true again before each login request.
        SharedUtils.saveBooleanSharePerferences(this,"isLoginWeiXin",false);
        switch (resp.errCode){
            case BaseResp.ErrCode.ERR_OK://成功
                if(isLogin){
                    // The cast assumes a login response; if the flag was set but the response is
                    // of another type, the cast throws.
                    strCode=((SendAuth.Resp) resp).code;
                    getToken(strCode);
                }else{
                    //此处可补充分享成功回调
                    Toast.makeText(this,"分享成功！" ,Toast.LENGTH_SHORT).show();
                    this.finish();
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL://取消
                Toast.makeText(this,"取消分享！" ,Toast.LENGTH_SHORT).show();
                this.finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED://失败
                Toast.makeText(this,"分享失败！" ,Toast.LENGTH_SHORT).show();
                this.finish();
                default:
                break;
        }
    }

    //微信接口地址，可用系统属性 khbu.wxapi 指向别的服务器
    private static String apiBase(){
        return System.getProperty("khbu.wxapi","https://api.weixin.qq.com/");
    }

    /**
     * 根据code获取access_token，openID
     *
     */
    private void getToken(String code){
        if(okhttpUtils==null){
            okhttpUtils= new OkhttpUtils(this,this);
        }
        // requestCode 0 routes the reply to the token branch of success, which chains into
        // getUserInfo.
        okhttpUtils.getAsync(apiBase()+"sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code="+code+"&grant_type=authorization_code",0);
    }


    private void getUserInfo(String access_token,String openid){
        if(okhttpUtils==null){
            okhttpUtils= new OkhttpUtils(this,this);
        }
        // requestCode 1 routes the reply to the final branch of success, which posts the profile.
        okhttpUtils.getAsync(apiBase()+"sns/userinfo?access_token="+access_token+"&openid="+openid,1);
    }

    @Override
    public void success(int requestCode, String value) {
        try{
            JSONObject object=new JSONObject(value);
            // A body with success set to false is an error reply: its message is shown and the
            // flow stops. Bodies without that key go on to the switch.
            if(object.has("success")){
                if(!object.getBoolean("success")){
                    Toast.makeText(this,object.getString("message"),Toast.LENGTH_SHORT).show();
                    this.finish();
                    return;
                }
            }
            switch (requestCode) {
                case 0:{
                    getUserInfo(object.getString("access_token"),object.getString("openid"));
                } break;
                case 1:{
                    // Subscribers receive the unparsed profile JSON string, not a parsed object.
                    EventBus.getDefault().post(value, "SUBSCRIBERCONFIG_WX_LOGIN_USERENTITY");
                    this.finish();
                } break;
            }
        }catch (Exception ex){
            // Invalid JSON or a missing access_token or openid ends up here and closes the
            // activity.
            Toast.makeText(this,"微信授权出错咯",Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }

    @Override
    public void error(int requestCode, String msg) {
        try{
            // finish sits in finally, so the activity closes even if showing the toast throws.
            Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
        } catch (Exception ex){
        }finally {
            this.finish();
        }
    }
}
