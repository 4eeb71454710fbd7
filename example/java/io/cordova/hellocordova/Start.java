package io.cordova.hellocordova;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ExposedJsApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the example app under Robolectric and sends each line of a calls file, SERVICE ACTION JSON-ARGS,
 * through Cordova's JavaScript bridge as cordova.js does, printing every message that comes back for
 * JavaScript. It asserts nothing: run it with mvn -q test -Dtest=Start -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    private final ExposedJsApi bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    private int secret;
    private int callbackId = 0;

    public Start()
    {
        open();
    }

    /** What cordova.js does when a page starts: it asks for the bridge's secret with this prompt. */
    public void open()
    {
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
    }

    /** Calls service.action(args) as cordova.exec does and returns the messages that came back for JavaScript. */
    public List<String> call(String service, String action, String args) throws Exception
    {
        List<String> messages = new ArrayList<>();
        unpack(bridge.exec(secret, service, action, service + ++callbackId, args), messages);
        messages.addAll(messages());
        return messages;
    }

    /** Lets the main looper run, then returns the messages that came for JavaScript. */
    public List<String> messages() throws Exception
    {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        unpack(bridge.retrieveJsMessages(secret, false), messages);
        return messages;
    }

    // The bridge packs each message as its length, a space, then the message.
    private static void unpack(String packed, List<String> messages)
    {
        for (int at = 0; packed != null && at < packed.length() && packed.charAt(at) != '*'; )
        {
            int space = packed.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(packed.substring(at, space));
            messages.add(packed.substring(space + 1, end));
            at = end;
        }
    }

    @Test
    public void run() throws Exception
    {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt"))))
        {
            if (line.isBlank())
            {
                continue;
            }
            String[] call = line.trim().split(" +", 3);
            if (call.length < 2)
            {
                throw new IllegalArgumentException("not SERVICE ACTION JSON-ARGS: " + line);
            }
            System.out.println("> " + line);
            for (String message : call(call[0], call[1], call.length > 2 ? call[2] : "[]"))
            {
                System.out.println(message);
            }
        }
    }
}
