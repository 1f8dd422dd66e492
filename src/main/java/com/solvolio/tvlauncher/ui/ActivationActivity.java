/*
 * Lets a user enter an activation code and submits it as a form post to the server's /activate
 * from a worker thread. The reply is shown on the UI thread. activate checks the input and builds
 * the form from the code, the device id and the MAC. showAnswer reads the JSON reply and either
 * closes the screen or shows the server's message.
 */
package com.solvolio.tvlauncher.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solvolio.tvlauncher.R;
import com.solvolio.tvlauncher.net.ApiClient;
import com.solvolio.tvlauncher.net.ConfigCache;
import com.solvolio.tvlauncher.util.DeviceId;
import com.solvolio.tvlauncher.util.MacUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 设备激活：输入激活码，连同本机 id 和 MAC 提交服务器；服务器接受后关闭本界面。
 */
public class ActivationActivity extends Activity {

    private EditText codeInput;
    private TextView msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        codeInput = findViewById(R.id.codeInput);
        msg = findViewById(R.id.msg);
        findViewById(R.id.activateBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activate();
            }
        });
    }

    private void activate() {
        final String code = codeInput.getText().toString().trim();
        // Because of the trim, a code of only spaces is also stopped here and never reaches the
        // server.
        if (code.length() == 0) {
            msg.setText("请输入激活码");
            return;
        }
        msg.setText("正在激活…");
        new Thread(new Runnable() {
            public void run() {
                String resp = null;
                try {
                    // Example: code "AB 12" gives code=AB+12&device_id=…&mac=…, every value
                    // URL-encoded.
                    String form = "code=" + URLEncoder.encode(code, "UTF-8")
                            + "&" + DeviceId.queryParams(ActivationActivity.this, MacUtil.getMac(ActivationActivity.this));
                    resp = ApiClient.post(ConfigCache.resolveServer(ActivationActivity.this) + "/activate", form);
                } catch (Exception ignored) {}
                // resp is still null when anything in the try threw, and that is shown like an
                // unreachable server.
                final String answer = resp;
                // Handed back to the UI thread because showAnswer changes views and may finish the
                // activity.
                runOnUiThread(new Runnable() {
                    public void run() { showAnswer(answer); }
                });
            }
        }).start();
    }

    private void showAnswer(String answer) {
        if (answer == null) {
            msg.setText("无法连接服务器，请检查网络");
            return;
        }
        boolean ok = false;
        String text = answer;
        // A reply that is not JSON keeps ok false and shows the raw reply; {"ok":false,"msg":"X"}
        // shows X after the failure prefix, and a missing msg shows the prefix alone.
        try {
            JSONObject js = new JSONObject(answer);
            ok = js.optBoolean("ok", false);
            text = js.optString("msg", "");
        } catch (Exception ignored) {}
        if (ok) {
            Toast.makeText(this, "激活成功", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            msg.setText("激活失败：" + text);
        }
    }
}
