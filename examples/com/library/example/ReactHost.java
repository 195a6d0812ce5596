package com.library.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.library.pdf.PdfBoxPackage;
import com.library.pdf.pdfbox.PdfBox;
import com.library.pdf.pdfbox.RCTPdfBoxManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * React Native's part and no more: takes the view manager from the library's package, creates
 * boxes with props as JavaScript sends them, and gives their context a bridge that prints and
 * records the events it receives. No JavaScript engine runs here.
 */
public class ReactHost {

    public final List<String> events = new CopyOnWriteArrayList<>();
    public final RCTPdfBoxManager manager;
    private final ThemedReactContext context;
    private int tag = 1;

    public ReactHost(Context application) {
        ReactApplicationContext appContext = new ReactApplicationContext(application);
        manager = (RCTPdfBoxManager) new PdfBoxPackage().createViewManagers(appContext).get(0);
        context = new ThemedReactContext(appContext, appContext) {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String event = args[0] + " " + args[1];
                        System.out.println("event: " + event);
                        events.add(event);
                        return null;
                    }
                });
            }
        };
    }

    public PdfBox createBox(JavaOnlyMap props) {
        return manager.createView(tag++, context, new ReactStylesDiffMap(props), null, null);
    }

    public void updateBox(PdfBox box, JavaOnlyMap props) {
        manager.updateProperties(box, new ReactStylesDiffMap(props));
    }

    /**
     * Runs the UI thread until the box has sent an event, for ten seconds at most. Renders run in
     * the order they were queued, so every box queued before it is done then too.
     */
    public void awaitEventFrom(View box) throws InterruptedException {
        for (int i = 0; i < 1000 && !hasEventFrom(box); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        shadowOf(getMainLooper()).idle();
    }

    private boolean hasEventFrom(View box) {
        for (String event : events) {
            if (event.startsWith(box.getId() + " ")) {
                return true;
            }
        }
        return false;
    }
}
