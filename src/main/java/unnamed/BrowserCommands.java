/*
 * Runs browser-automation commands one at a time against the active WebView of a tab controller
 * and sends one result per command back through the sink that command arrived with. Commands enter
 * through enqueueCommand and wait in a first-in first-out queue. startNextCommand moves the head
 * into activeCommand, arms a 55-second timeout on the handler and lets executeCommand dispatch on
 * the command's "kind". Most kinds inject a self-contained JavaScript snippet through
 * evaluateScript and finish later in a callback object; navigation, key presses and tab changes
 * instead poll loading through delayed handler tasks and then read page state. Replies go through
 * replyActive or completeCommand, which free the active slot and start the next queued command.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Handler;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BrowserCommands {
    /**
     * Matches a ref made of "e" plus one to three digits, such as e7 or e200. The page-state
     * scripts number refs from e1 upward and stop at 200 elements, so every ref they assign has
     * this shape. The pattern has no anchors, so a whole-string check depends on calling matches()
     * rather than find().
     */
    public static final Pattern refPattern =
            Pattern.compile("e[0-9]{1,3}");
    /**
     * Allowlist for the press command: zero to three modifiers, each followed by '+', then exactly
     * one main key. The main key is a named key, F1 to F12, or a single ASCII letter or digit.
     * "Control+Shift+A" and "F11" match. "Shift+" fails because no main key follows, and
     * "Control+Alt+Shift+Meta+A" fails because it has four modifiers.
     */
    public static final Pattern keyPattern =
            Pattern.compile(
                    "^(?:(?:Control|Meta|Alt|Shift)\\+){0,3}"
                            + "(?:Enter|Tab|Escape|Backspace|Delete|Space|"
                            + "Arrow(?:Up|Down|Left|Right)|Page(?:Up|Down)|Home|End|"
                            + "F(?:[1-9]|1[0-2])|[A-Za-z0-9])$");

    /**
     * Receives every delayed task posted here: the command timeout, the load and tab-settle
     * checks, the 100 ms retries of awaitPageLoad and the viewport settle step.
     */
    public final Handler handler;
    /**
     * Supplies the presentation that holds the tabs, the active WebView, the per-tab layout
     * parameters and the tab list JSON.
     */
    public final TabController tabController;
    /**
     * Single worker thread for ScreenshotTask, so captured pictures are processed one at a time on
     * a thread of their own rather than on the caller's thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds PendingCommand entries waiting behind activeCommand, in arrival order.
     */
    public final ArrayDeque<PendingCommand> commandQueue = new ArrayDeque<>();
    /**
     * Ids of active commands that were cancelled. completeCommand removes the id and, on finding
     * it, drops the reply instead of sending it.
     */
    public final HashSet<String> cancelledIds = new HashSet<>();

    /**
     * The one running command, or null. startNextCommand only promotes a queued command while this
     * is null, which keeps execution strictly serial.
     */
    public PendingCommand activeCommand;
    /**
     * The pending 55-second timeout runnable for activeCommand. completeCommand removes it from
     * the handler.
     */
    public DispatchRunnable timeoutTask;
    /**
     * While true, new commands are dropped, nothing new starts, isCurrentCommand reports false and
     * completeCommand sends no reply; nothing in this class sets it.
     */
    public boolean stopped;
    /**
     * Width, height, mode and deviceScaleFactor from the last accepted setViewport. resetViewport
     * sets it back to null.
     */
    public JSONObject viewportOverride;

    // Scales page coordinates to view pixels and sends a touch down/up pair.
    public static void tapViewportPoint(
            WebView view, double x, double y, double viewportWidth, double viewportHeight) {
        // Rejects a non-positive viewport size and any point outside the half-open box [0,
        // viewportWidth) by [0, viewportHeight). The right and bottom edges are excluded, so x
        // equal to viewportWidth fails.
        if (viewportWidth <= 0
                || viewportHeight <= 0
                || x < 0
                || y < 0
                || x >= viewportWidth
                || y >= viewportHeight) {
            Failures.argumentError("Click coordinates are outside the browser viewport.");
            return;
        }
        // Converts page viewport units to view pixels by the ratio of view size to page viewport
        // size. For a 1080-pixel-wide view and a 400-wide page viewport, x = 200 becomes 200 *
        // 1080 / 400 = 540; y is scaled the same way with the heights.
        float actualX =
                (float) (x * view.getWidth() / viewportWidth);
        float actualY =
                (float) (y * view.getHeight() / viewportHeight);
        // Both events share one down time. The up event is stamped 40 ms later, so the pair
        // describes a short press at a single point.
        long eventTime = SystemClock.uptimeMillis();
        MotionEvent down =
                MotionEvent.obtain(
                        eventTime, eventTime, MotionEvent.ACTION_DOWN, actualX, actualY, 0);
        down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        MotionEvent up =
                MotionEvent.obtain(
                        eventTime,
                        eventTime + 40,
                        MotionEvent.ACTION_UP,
                        actualX,
                        actualY,
                        0);
        up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        // The finally block recycles both obtained events even when dispatch throws, returning
        // them to MotionEvent's pool.
        try {
            // Down must go before up; reversing them would deliver a release with no preceding
            // press.
            view.dispatchTouchEvent(down);
            view.dispatchTouchEvent(up);
        } finally {
            down.recycle();
            up.recycle();
        }
    }

    /**
     * Only stores the collaborators. No command runs until enqueueCommand is called.
     */
    public BrowserCommands(Handler handler, TabController tabController) {
        this.handler = handler;
        this.tabController = tabController;
    }

    /**
     * Entry point for new commands. After stop, commands are dropped with no reply. A null or
     * blank id gets an immediate error reply, using "" for a null id. An id already active or
     * queued is rejected. Anything else is queued and started at once if nothing is running;
     * otherwise it waits its turn.
     */
    public void enqueueCommand(String id, JSONObject command, ResponseSink sink) {
        AgentBrowserPresentation presentation = sink.presentation;
        if (stopped) {
            return;
        }
        if (id == null || StringUtils.isBlank(id)) {
            presentation.sendCommandResult(
                    id != null ? id : "", BrowserUtils.errorResult("Browser command is invalid."));
            return;
        }
        // The duplicate check covers both the running command and every queued one, so one id
        // never has two results in flight. After a command completes, its id may be used again.
        if (id.equals(activeCommand != null ? activeCommand.id : null)
                || commandQueue
                .stream()
                .anyMatch(value -> id.equals(value.id))) {
            presentation.sendCommandResult(
                    id, BrowserUtils.errorResult("Browser command request id is already pending."));
            return;
        }
        // Appended at the tail while startNextCommand polls the head, which gives arrival order.
        commandQueue.addLast(new PendingCommand(id, command, sink));
        startNextCommand();
    }

    /**
     * A queued command is removed with no reply at all. For the active command the id is first
     * marked cancelled, then completeCommand runs. completeCommand consumes the mark, so the error
     * reply built here is never sent, and it then starts the next command. Blank ids and unknown
     * ids change nothing.
     */
    public void cancelCommand(String id) {
        if (id == null || StringUtils.isBlank(id)) {
            return;
        }
        // removeIf clears every queued entry with this id, although enqueueCommand already keeps
        // ids unique.
        commandQueue.removeIf(value -> id.equals(value.id));
        if (activeCommand != null && id.equals(activeCommand.id)) {
            // The mark must be added before completeCommand, which reads it and removes it in one
            // step.
            cancelledIds.add(id);
            completeCommand(id, BrowserUtils.errorResult("Android browser command was cancelled."));
        }
    }

    /**
     * Promotes the head of the queue only when nothing is running and the instance is not stopped.
     * It is called after each enqueue and at the end of each completion, so the queue drains one
     * command at a time.
     */
    public void startNextCommand() {
        if (stopped || activeCommand != null) {
            return;
        }
        // pollFirst returns null on an empty queue. That leaves activeCommand null and the queue
        // idle until the next enqueue.
        activeCommand = commandQueue.pollFirst();
        if (activeCommand == null) {
            return;
        }
        String activeId = activeCommand.id;
        // Timeout guard for the active command, removed when it completes.
        timeoutTask = new DispatchRunnable(this, 0, activeId);
        // The guard is armed before execution starts, so it is in place even for commands that
        // reply synchronously. completeCommand removes it again; the runnable keeps the id it was
        // created with.
        handler.postDelayed(timeoutTask, 55_000L);
        // A Throwable raised while parsing arguments or calling the WebView becomes an error reply
        // through replyActive. replyActive completes the active command and so moves the queue on.
        try {
            executeCommand(activeCommand.payload);
        } catch (Throwable error) {
            replyActive(BrowserUtils.errorResult(BrowserUtils.errorMessage(error)));
        }
    }

    /**
     * Reads the required "kind", at most 64 characters, and dispatches on it. A few kinds reply
     * before returning: tabs, unsupported kinds and screenshots over the size limit. The others
     * leave the reply to a script callback, a delayed task or the screenshot executor, so this
     * method usually returns before any result exists.
     */
    public void executeCommand(JSONObject command) {
        String kind = BrowserUtils.requireString(command, "kind", 64, true);
        switch (kind) {
            case "state":
            {
                // A plain state read passes no completed URL to the snapshot callback.
                requestPageState(null);
                return;
            }
            case "back":
            {
                // activeWebView reports a state error when no tab is active, which reaches the
                // catch in startNextCommand if it throws.
                WebView view = activeWebView();
                // With no back history nothing navigates, but the load check still runs. The reply
                // is then a snapshot of the current page.
                if (view.canGoBack()) {
                    view.goBack();
                }
                scheduleLoadCheck(view, null);
                return;
            }
            case "forward":
            {
                WebView view = activeWebView();
                // Without forward history the state is read at once, skipping the load wait that a
                // real navigation needs.
                if (!view.canGoForward()) {
                    requestPageState(null);
                    return;
                }
                view.goForward();
                scheduleLoadCheck(view, null);
                return;
            }
            case "reload":
            {
                // Reload, like back and navigate, waits for loading through scheduleLoadCheck
                // before reading state.
                WebView view = activeWebView();
                view.reload();
                scheduleLoadCheck(view, null);
                return;
            }
            case "navigate":
            {
                // The URL is capped at 8192 characters and then passed through
                // UrlUtils.normalizeUrl before loading.
                String rawUrl = BrowserUtils.requireString(command, "url", 8192, true);
                String url = UrlUtils.normalizeUrl(rawUrl);
                WebView view = activeWebView();
                view.loadUrl(url);
                scheduleLoadCheck(view, null);
                return;
            }
            case "click":
            {
                // The ref is embedded through JSONObject.quote, so its characters stay inside a
                // JavaScript string literal in the generated script.
                String ref = BrowserUtils.requireRef(command);
                WebView view = activeWebView();
                // The script scrolls the element to the centre of the viewport before measuring
                // it, so the centre point it returns is where the element sits after scrolling. It
                // then clears every ref on the page, so another state read is needed before the
                // next ref action. x, y and the viewport size are in page units, matching what
                // tapViewportPoint takes.
                String source =
                        String.format(
                                Locale.ROOT,
                                ("\n"
                                        + "            (function(){\n"
                                        + "              try {\n"
                                        + "                const ref = %s;\n"
                                        + "                const element = document.querySelector('[data-prism-agent-ref=\"' + ref + '\"]');\n"
                                        + "                if (!element) return JSON.stringify({error:'Element ref is stale. Read browser state again before acting.'});\n"
                                        + "                element.scrollIntoView({block:'center', inline:'center'});\n"
                                        + "                const rect = element.getBoundingClientRect();\n"
                                        + "                document.querySelectorAll('[data-prism-agent-ref]').forEach(\n"
                                        + "                  candidate => candidate.removeAttribute('data-prism-agent-ref')\n"
                                        + "                );\n"
                                        + "                return JSON.stringify({\n"
                                        + "                  x: rect.left + rect.width / 2,\n"
                                        + "                  y: rect.top + rect.height / 2,\n"
                                        + "                  viewportWidth: innerWidth,\n"
                                        + "                  viewportHeight: innerHeight\n"
                                        + "                });\n"
                                        + "              } catch (error) {\n"
                                        + "                return JSON.stringify({error:String(error && error.message || error).slice(0,1000)});\n"
                                        + "              }\n"
                                        + "            })()\n"
                                        + "            "),
                                JSONObject.quote(ref));
                // RefCallback in mode 0 receives the coordinate JSON. evaluateOnActiveView passes
                // mode 1 of the same callback type.
                evaluateScript(view, source, new RefCallback(this, view, 0));
                return;
            }
            case "clickCoordinates":
            {
                // Both coordinates are in page viewport units. This branch does no range check on
                // them itself.
                double requestedX = BrowserUtils.requireDouble("x", command);
                double requestedY = BrowserUtils.requireDouble("y", command);
                WebView view = activeWebView();
                // The script reports innerWidth and innerHeight, each raised to at least 1. The
                // size handed to the callback is therefore never zero, even for a page with no
                // layout yet.
                evaluateScript(
                        view,
                        "JSON.stringify({width:Math.max(1,innerWidth),height:Math.max(1,innerHeight)})",
                        new ClickCoordinatesCallback(this, requestedX, requestedY, view));
                return;
            }
            case "type":
            {
                // text is optional, defaults to an empty string and allows up to 32,000
                // characters. clear defaults to true.
                String ref = BrowserUtils.requireRef(command);
                String text = BrowserUtils.optString(command, "text", 32_000, false);
                if (text == null) {
                    text = "";
                }
                boolean clear = BrowserUtils.optBoolean(command, "clear", true);
                WebView view = activeWebView();
                // The Java boolean clear is formatted as the literal true or false in two places.
                // It chooses between replacing the existing content and appending to it. For input
                // and textarea elements the value is written through the prototype's setter, which
                // bypasses any value setter defined on the element itself. Input and change events
                // follow, so page scripts see the edit. Other elements fall back to a plain value
                // assignment; contenteditable ones get textContent.
                String source =
                        String.format(
                                Locale.ROOT,
                                ("\n"
                                        + "            (function(){\n"
                                        + "              try {\n"
                                        + "                const ref = %s;\n"
                                        + "                const text = %s;\n"
                                        + "                const element = document.querySelector('[data-prism-agent-ref=\"' + ref + '\"]');\n"
                                        + "                if (!element) return JSON.stringify({error:'Element ref is stale. Read browser state again before acting.'});\n"
                                        + "                document.querySelectorAll('[data-prism-agent-ref]').forEach(\n"
                                        + "                  candidate => candidate.removeAttribute('data-prism-agent-ref')\n"
                                        + "                );\n"
                                        + "                element.focus();\n"
                                        + "                if (element.isContentEditable) {\n"
                                        + "                  element.textContent = %s ? text : String(element.textContent || '') + text;\n"
                                        + "                } else {\n"
                                        + "                  const next = %s ? text : String(element.value || '') + text;\n"
                                        + "                  const prototype = element instanceof HTMLTextAreaElement\n"
                                        + "                    ? HTMLTextAreaElement.prototype\n"
                                        + "                    : element instanceof HTMLInputElement\n"
                                        + "                      ? HTMLInputElement.prototype\n"
                                        + "                      : null;\n"
                                        + "                  const setter = prototype && Object.getOwnPropertyDescriptor(prototype, 'value').set;\n"
                                        + "                  if (setter) setter.call(element, next); else element.value = next;\n"
                                        + "                }\n"
                                        + "                element.dispatchEvent(new InputEvent('input', {bubbles:true, inputType:'insertText', data:text}));\n"
                                        + "                element.dispatchEvent(new Event('change', {bubbles:true}));\n"
                                        + "                return JSON.stringify({ok:true});\n"
                                        + "              } catch (error) {\n"
                                        + "                return JSON.stringify({error:String(error && error.message || error).slice(0,1000)});\n"
                                        + "              }\n"
                                        + "            })()\n"
                                        + "            "),
                                JSONObject.quote(ref), JSONObject.quote(text), clear, clear);
                // ResultCallback is given true here and for scroll, and false for typeFocused.
                evaluateScript(view, source, new ResultCallback(this, true, view));
                return;
            }
            case "typeFocused":
            {
                WebView view = activeWebView();
                // Text for the focused element is limited to 8192 characters.
                String text = BrowserUtils.requireString(command, "text", 8192, false);
                // Inserts at the caret of the focused element instead of a ref target: the current
                // selection is replaced and the caret moves to the end of the insert. With value
                // "hello", selection 1 to 3 and text "X", the result is "hXlo" with the caret at
                // 2. Contenteditable elements use execCommand insertText. The body, the root
                // element or no focus is an error, and only an input event is fired, not change.
                String source =
                        String.format(
                                Locale.ROOT,
                                ("\n"
                                        + "            (function(){\n"
                                        + "              try {\n"
                                        + "                const text = %s;\n"
                                        + "                const element = document.activeElement;\n"
                                        + "                if (!element || element === document.body || element === document.documentElement) {\n"
                                        + "                  return JSON.stringify({error:'Tap a text field before typing.'});\n"
                                        + "                }\n"
                                        + "                if (element.isContentEditable) {\n"
                                        + "                  document.execCommand('insertText', false, text);\n"
                                        + "                } else if (element instanceof HTMLInputElement || element instanceof HTMLTextAreaElement) {\n"
                                        + "                  const start = Number.isInteger(element.selectionStart) ? element.selectionStart : element.value.length;\n"
                                        + "                  const end = Number.isInteger(element.selectionEnd) ? element.selectionEnd : start;\n"
                                        + "                  const next = String(element.value || '').slice(0, start) + text + String(element.value || '').slice(end);\n"
                                        + "                  const prototype = element instanceof HTMLTextAreaElement\n"
                                        + "                    ? HTMLTextAreaElement.prototype\n"
                                        + "                    : HTMLInputElement.prototype;\n"
                                        + "                  const setter = Object.getOwnPropertyDescriptor(prototype, 'value').set;\n"
                                        + "                  if (setter) setter.call(element, next); else element.value = next;\n"
                                        + "                  const cursor = start + text.length;\n"
                                        + "                  element.setSelectionRange(cursor, cursor);\n"
                                        + "                } else {\n"
                                        + "                  return JSON.stringify({error:'The focused element does not accept text.'});\n"
                                        + "                }\n"
                                        + "                element.dispatchEvent(new InputEvent('input', {bubbles:true, inputType:'insertText', data:text}));\n"
                                        + "                return JSON.stringify({ok:true});\n"
                                        + "              } catch (error) {\n"
                                        + "                return JSON.stringify({error:String(error && error.message || error).slice(0,1000)});\n"
                                        + "              }\n"
                                        + "            })()\n"
                                        + "            "),
                                JSONObject.quote(text));
                evaluateScript(view, source, new ResultCallback(this, false, view));
                return;
            }
            case "dropdownOptions":
            {
                String ref = BrowserUtils.requireRef(command);
                // Lists every option of a select element as text, value, selected and disabled,
                // each text and value cut to 2000 characters. The list is returned serialized
                // under content and cut to 32,000 characters. Refs are cleared only after both
                // checks pass, so a missing or non-select ref leaves the other refs in place.
                String source =
                        String.format(
                                Locale.ROOT,
                                ("\n"
                                        + "            (function(){\n"
                                        + "              try {\n"
                                        + "                const element = document.querySelector('[data-prism-agent-ref=\"' + %s + '\"]');\n"
                                        + "                if (!element) return JSON.stringify({error:'Element ref is stale. Read browser state again before acting.'});\n"
                                        + "                if (!(element instanceof HTMLSelectElement)) return JSON.stringify({error:'Element is not a select control.'});\n"
                                        + "                document.querySelectorAll('[data-prism-agent-ref]').forEach(\n"
                                        + "                  candidate => candidate.removeAttribute('data-prism-agent-ref')\n"
                                        + "                );\n"
                                        + "                const options = Array.from(element.options).map(option => ({\n"
                                        + "                  text:String(option.text || '').slice(0,2000),\n"
                                        + "                  value:String(option.value || '').slice(0,2000),\n"
                                        + "                  selected:Boolean(option.selected),\n"
                                        + "                  disabled:Boolean(option.disabled)\n"
                                        + "                }));\n"
                                        + "                return JSON.stringify({ok:true, content:JSON.stringify(options).slice(0,32000)});\n"
                                        + "              } catch (error) {\n"
                                        + "                return JSON.stringify({error:String(error && error.message || error).slice(0,1000)});\n"
                                        + "              }\n"
                                        + "            })()\n"
                                        + "            "),
                                JSONObject.quote(ref));
                // Scripts without a coordinate step go through evaluateOnActiveView, which targets
                // whichever tab is active at call time.
                evaluateOnActiveView(source);
                return;
            }
            case "select":
            {
                String ref = BrowserUtils.requireRef(command);
                // The requested option text may be up to 2000 characters.
                String requestedOption = BrowserUtils.requireString(command, "text", 2000, false);
                // Matching order: an exact match on text or value wins, else the first option
                // whose text contains the requested string. Values are only ever matched exactly.
                // Setting element.value fires no events by itself, so input and change are
                // dispatched by hand. Refs are cleared only once an option was found and set.
                String source =
                        String.format(
                                Locale.ROOT,
                                ("\n"
                                        + "            (function(){\n"
                                        + "              try {\n"
                                        + "                const element = document.querySelector('[data-prism-agent-ref=\"' + %s + '\"]');\n"
                                        + "                if (!element) return JSON.stringify({error:'Element ref is stale. Read browser state again before acting.'});\n"
                                        + "                if (!(element instanceof HTMLSelectElement)) return JSON.stringify({error:'Element is not a select control.'});\n"
                                        + "                const requested = %s;\n"
                                        + "                const options = Array.from(element.options);\n"
                                        + "                const option = options.find(candidate => candidate.text === requested || candidate.value === requested)\n"
                                        + "                  || options.find(candidate => candidate.text.includes(requested));\n"
                                        + "                if (!option) return JSON.stringify({error:'Dropdown option was not found.'});\n"
                                        + "                element.value = option.value;\n"
                                        + "                element.dispatchEvent(new Event('input', {bubbles:true}));\n"
                                        + "                element.dispatchEvent(new Event('change', {bubbles:true}));\n"
                                        + "                document.querySelectorAll('[data-prism-agent-ref]').forEach(\n"
                                        + "                  candidate => candidate.removeAttribute('data-prism-agent-ref')\n"
                                        + "                );\n"
                                        + "                return JSON.stringify({ok:true, content:String(option.text).slice(0,2000)});\n"
                                        + "              } catch (error) {\n"
                                        + "                return JSON.stringify({error:String(error && error.message || error).slice(0,1000)});\n"
                                        + "              }\n"
                                        + "            })()\n"
                                        + "            "),
                                JSONObject.quote(ref), JSONObject.quote(requestedOption));
                evaluateOnActiveView(source);
                return;
            }
            case "findElements":
            {
                // attributes is optional. When present it is checked up front: at most 20 entries,
                // each a non-blank string of at most 64 characters. An entry of any other type
                // fails the whole command before any script runs.
                JSONArray attributes = command.optJSONArray("attributes");
                if (attributes != null) {
                    if (attributes.length() > 20) {
                        Failures.argumentError("attributes has too many values.");
                        return;
                    }
                    int attributeIndex = 0;
                    while (attributeIndex < attributes.length()) {
                        Object value = attributes.opt(attributeIndex);
                        if (!(value instanceof String name)
                                || StringUtils.isBlank(name)
                                || name.length() > 64) {
                            Failures.argumentError("attributes contains an invalid name.");
                            return;
                        }
                        attributeIndex++;
                    }
                }
                String selector = BrowserUtils.requireString(command, "selector", 2000, true);
                int maxResults = BrowserUtils.requireInt(command, "maxResults", 1, 100);
                boolean includeText = BrowserUtils.optBoolean(command, "includeText", true);
                // The checked array is embedded as its JSON text, which is also a valid JavaScript
                // array literal of strings. An absent list becomes [], and the script then adds no
                // attributes object to its items.
                String attributesJson = attributes == null ? "[]" : attributes.toString();
                // Collects at most maxResults matches in document order. Text is included unless
                // includeText is false; runs of spaces are collapsed, newlines are left alone, and
                // the text is cut to 2000 characters. Attributes missing on an element are omitted
                // rather than set to null. An invalid selector makes querySelectorAll throw, and
                // the catch returns that as an error result.
                String source =
                        String.format(
                                Locale.ROOT,
                                ("\n"
                                        + "            (function(){\n"
                                        + "              try {\n"
                                        + "                const names = %s;\n"
                                        + "                const results = [];\n"
                                        + "                for (const element of document.querySelectorAll(%s)) {\n"
                                        + "                  if (results.length >= %d) break;\n"
                                        + "                  const item = {tag:String(element.tagName || '').toLowerCase()};\n"
                                        + "                  if (%s) item.text = String(element.innerText || element.textContent || '').replace(/ +/g,' ').trim().slice(0,2000);\n"
                                        + "                  if (names.length) {\n"
                                        + "                    item.attributes = {};\n"
                                        + "                    for (const name of names) {\n"
                                        + "                      const value = element.getAttribute(name);\n"
                                        + "                      if (value !== null) item.attributes[name] = String(value).slice(0,2000);\n"
                                        + "                    }\n"
                                        + "                  }\n"
                                        + "                  results.push(item);\n"
                                        + "                }\n"
                                        + "                return JSON.stringify({ok:true, content:JSON.stringify(results).slice(0,32000)});\n"
                                        + "              } catch (error) {\n"
                                        + "                return JSON.stringify({error:String(error && error.message || error).slice(0,1000)});\n"
                                        + "              }\n"
                                        + "            })()\n"
                                        + "            "),
                                attributesJson,
                                JSONObject.quote(selector),
                                maxResults,
                                includeText);
                evaluateOnActiveView(source);
                return;
            }
            case "findText":
            {
                // The search text may be up to 4000 characters.
                String text = BrowserUtils.requireString(command, "text", 4000, false);
                // Searches individual text nodes in document order, case-insensitively, and
                // returns the first matching node's text after scrolling its parent element into
                // view. Text split across nodes, such as "foo<b>bar</b>", does not match "foobar".
                // No match still returns ok:true with a not-found message rather than an error.
                String source =
                        String.format(
                                Locale.ROOT,
                                ("\n"
                                        + "            (function(){\n"
                                        + "              try {\n"
                                        + "                const needle = %s.toLocaleLowerCase();\n"
                                        + "                const walker = document.createTreeWalker(document.body || document.documentElement, NodeFilter.SHOW_TEXT);\n"
                                        + "                let node;\n"
                                        + "                while ((node = walker.nextNode())) {\n"
                                        + "                  const value = String(node.nodeValue || '').replace(/ +/g, ' ').trim();\n"
                                        + "                  if (!value.toLocaleLowerCase().includes(needle)) continue;\n"
                                        + "                  const parent = node.parentElement;\n"
                                        + "                  if (parent) parent.scrollIntoView({block:'center', inline:'nearest'});\n"
                                        + "                  return JSON.stringify({ok:true, content:value.slice(0,32000)});\n"
                                        + "                }\n"
                                        + "                return JSON.stringify({ok:true, content:'Text was not found on the page.'});\n"
                                        + "              } catch (error) {\n"
                                        + "                return JSON.stringify({error:String(error && error.message || error).slice(0,1000)});\n"
                                        + "              }\n"
                                        + "            })()\n"
                                        + "            "),
                                JSONObject.quote(text));
                evaluateOnActiveView(source);
                return;
            }
            case "searchPage":
            {
                // contextChars, from 0 to 2000, is how much text is kept on each side of a match.
                // With 10, a 4-character match at index 50 yields source characters 40 to 63:
                // start is 50 - 10 = 40 and end is 50 + 4 + 10 = 64, exclusive.
                int contextChars = BrowserUtils.requireInt(command, "contextChars", 0, 2000);
                int maxResults = BrowserUtils.requireInt(command, "maxResults", 1, 100);
                // cssScope is optional. Null means the whole body, or the root element when there
                // is no body.
                String cssScope = BrowserUtils.optString(command, "cssScope", 2000, false);
                String pattern = BrowserUtils.requireString(command, "pattern", 4000, false);
                boolean regex = BrowserUtils.optBoolean(command, "regex", false);
                boolean caseSensitive = BrowserUtils.optBoolean(command, "caseSensitive", false);
                // The thirteen format arguments are positional and must follow the placeholder
                // order in the script. First come the scope flag, the scope selector, the pattern,
                // the regex flag and the case flag for the RegExp. Next come the regex loop's
                // limit and its two context sizes. Last come the case flags for haystack and
                // needle, then the plain loop's limit and two context sizes. A zero-length regex
                // match advances lastIndex by one to avoid looping forever. Plain search continues
                // past each match and uses at least one character for an empty needle, so it
                // always makes progress.
                String source =
                        String.format(
                                Locale.ROOT,
                                ("\n"
                                        + "            (function(){\n"
                                        + "              try {\n"
                                        + "                const root = %s ? document.querySelector(%s) : (document.body || document.documentElement);\n"
                                        + "                if (!root) return JSON.stringify({error:'CSS scope did not match an element.'});\n"
                                        + "                const source = String(root.innerText || root.textContent || '');\n"
                                        + "                const pattern = %s;\n"
                                        + "                const matches = [];\n"
                                        + "                if (%s) {\n"
                                        + "                  const expression = new RegExp(pattern, %s ? 'g' : 'gi');\n"
                                        + "                  let match;\n"
                                        + "                  while ((match = expression.exec(source)) && matches.length < %d) {\n"
                                        + "                    const start = Math.max(0, match.index - %d);\n"
                                        + "                    const end = Math.min(source.length, match.index + Math.max(1, match[0].length) + %d);\n"
                                        + "                    matches.push(source.slice(start, end).replace(/ +/g, ' ').trim());\n"
                                        + "                    if (match[0].length === 0) expression.lastIndex += 1;\n"
                                        + "                  }\n"
                                        + "                } else {\n"
                                        + "                  const haystack = %s ? source : source.toLocaleLowerCase();\n"
                                        + "                  const needle = %s ? pattern : pattern.toLocaleLowerCase();\n"
                                        + "                  let offset = 0;\n"
                                        + "                  while (matches.length < %d) {\n"
                                        + "                    const index = haystack.indexOf(needle, offset);\n"
                                        + "                    if (index < 0) break;\n"
                                        + "                    const start = Math.max(0, index - %d);\n"
                                        + "                    const end = Math.min(source.length, index + Math.max(1, needle.length) + %d);\n"
                                        + "                    matches.push(source.slice(start, end).replace(/ +/g, ' ').trim());\n"
                                        + "                    offset = index + Math.max(1, needle.length);\n"
                                        + "                  }\n"
                                        + "                }\n"
                                        + "                return JSON.stringify({ok:true, content:JSON.stringify(matches).slice(0,32000)});\n"
                                        + "              } catch (error) {\n"
                                        + "                return JSON.stringify({error:String(error && error.message || error).slice(0,1000)});\n"
                                        + "              }\n"
                                        + "            })()\n"
                                        + "            "),
                                cssScope != null,
                                JSONObject.quote(cssScope != null ? cssScope : ""),
                                JSONObject.quote(pattern),
                                regex,
                                caseSensitive,
                                maxResults,
                                contextChars,
                                contextChars,
                                caseSensitive,
                                caseSensitive,
                                maxResults,
                                contextChars,
                                contextChars);
                evaluateOnActiveView(source);
                return;
            }
            case "evaluate":
            {
                // The code may be up to 32,000 characters and is embedded as a quoted string
                // literal.
                String code = BrowserUtils.requireString(command, "code", 32_000, false);
                // (0, eval) is an indirect eval, so the code runs in global scope rather than
                // inside this wrapper function. A returned thenable is refused because the wrapper
                // returns synchronously and cannot wait for it. Strings come back as they are and
                // undefined as the text "undefined". Anything else comes back as JSON, falling
                // back to String() when serialization throws, for example on a circular object.
                String source =
                        String.format(
                                Locale.ROOT,
                                ("\n"
                                        + "            (function(){\n"
                                        + "              try {\n"
                                        + "                const value = (0, eval)(%s);\n"
                                        + "                if (value && typeof value.then === 'function') {\n"
                                        + "                  return JSON.stringify({error:'Async JavaScript evaluation is unavailable in Android WebView.'});\n"
                                        + "                }\n"
                                        + "                let content;\n"
                                        + "                if (typeof value === 'string') content = value;\n"
                                        + "                else if (value === undefined) content = 'undefined';\n"
                                        + "                else {\n"
                                        + "                  try { content = JSON.stringify(value); }\n"
                                        + "                  catch (_) { content = String(value); }\n"
                                        + "                }\n"
                                        + "                return JSON.stringify({ok:true, content:String(content).slice(0,32000)});\n"
                                        + "              } catch (error) {\n"
                                        + "                return JSON.stringify({error:String(error && error.message || error).slice(0,1000)});\n"
                                        + "              }\n"
                                        + "            })()\n"
                                        + "            "),
                                JSONObject.quote(code));
                evaluateOnActiveView(source);
                return;
            }
            case "scroll":
            {
                // Each delta is clamped to ±5000 and then rounded: 7000.4 becomes 5000 and 12.6
                // becomes 13. Being plain integers, they can be concatenated into the script
                // without quoting.
                double deltaX =
                        Math.max(-5000, Math.min(5000, BrowserUtils.requireDouble("deltaX", command)));
                double deltaY =
                        Math.max(-5000, Math.min(5000, BrowserUtils.requireDouble("deltaY", command)));
                WebView view = activeWebView();
                String source =
                        "(function(){window.scrollBy("
                                + Math.round(deltaX)
                                + ","
                                + Math.round(deltaY)
                                + ");return JSON.stringify({ok:true});})()";
                // Scrolling is not followed by a load check; ResultCallback alone produces the
                // reply.
                evaluateScript(view, source, new ResultCallback(this, true, view));
                return;
            }
            case "press":
            {
                String key = BrowserUtils.requireString(command, "key", 64, true);
                // The key is checked against keyPattern before any parsing, so only the listed
                // forms reach the split below.
                if (!keyPattern.matcher(key).matches()) {
                    Failures.argumentError("Key is not in the browser press allowlist.");
                    return;
                }
                WebView view = activeWebView();
                // Splits the chord on '+' and drops trailing empty parts.
                Pattern separator = Pattern.compile("\\+");
                Matcher matcher = separator.matcher(key);
                List<String> partDescriptors;
                // With no '+' the whole key is the only part, as for "Enter" or "F5".
                if (!matcher.find()) {
                    partDescriptors = Collections.singletonList(key);
                } else {
                    // For "Control+Shift+A" the loop collects "Control" and "Shift". The text
                    // after the last separator, "A", is added once the loop ends.
                    ArrayList<String> pieces = new ArrayList<>(10);
                    int start = 0;
                    do {
                        pieces.add(key.subSequence(start, matcher.start()).toString());
                        start = matcher.end();
                    } while (matcher.find());
                    pieces.add(key.subSequence(start, key.length()).toString());
                    partDescriptors = pieces;
                }
                // Walks back from the end to the last non-empty part and keeps the prefix up to
                // and including it; if every part were empty, the result would stay empty. For
                // keys that pass keyPattern, every part is non-empty.
                Collection<String> trimmedParts = Collections.emptyList();
                ListIterator<String> iterator = partDescriptors.listIterator(partDescriptors.size());
                while (iterator.hasPrevious()) {
                    if (iterator.previous().length() != 0) {
                        trimmedParts = partDescriptors.subList(0, iterator.nextIndex() + 1);
                        break;
                    }
                }
                String[] parts = trimmedParts.toArray(new String[0]);
                // The last part is the main key; every earlier part is a modifier.
                String mainKey = parts[parts.length - 1];
                int metaState = 0;
                // Modifier flags are ORed together, so a repeated modifier such as "Shift+Shift+A"
                // just sets the same bit again.
                for (int index = 0; index < parts.length - 1; index++) {
                    String part = parts[index];
                    metaState |=
                            switch (part) {
                                case "Shift" -> KeyEvent.META_SHIFT_ON;
                                case "Alt" -> KeyEvent.META_ALT_ON;
                                case "Control" -> KeyEvent.META_CTRL_ON;
                                case "Meta" -> KeyEvent.META_META_ON;
                                default -> 0;
                            };
                }
                int keyCode;
                // Named keys map to fixed Android key codes. Backspace maps to KEYCODE_DEL and
                // Delete to KEYCODE_FORWARD_DEL.
                switch (mainKey) {
                    case "Enter" -> keyCode = KeyEvent.KEYCODE_ENTER;
                    case "Tab" -> keyCode = KeyEvent.KEYCODE_TAB;
                    case "Escape" -> keyCode = KeyEvent.KEYCODE_ESCAPE;
                    case "Backspace" -> keyCode = KeyEvent.KEYCODE_DEL;
                    case "Delete" -> keyCode = KeyEvent.KEYCODE_FORWARD_DEL;
                    case "Space" -> keyCode = KeyEvent.KEYCODE_SPACE;
                    case "ArrowUp" -> keyCode = KeyEvent.KEYCODE_DPAD_UP;
                    case "ArrowDown" -> keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                    case "ArrowLeft" -> keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                    case "ArrowRight" -> keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                    case "PageUp" -> keyCode = KeyEvent.KEYCODE_PAGE_UP;
                    case "PageDown" -> keyCode = KeyEvent.KEYCODE_PAGE_DOWN;
                    case "Home" -> keyCode = KeyEvent.KEYCODE_MOVE_HOME;
                    case "End" -> keyCode = KeyEvent.KEYCODE_MOVE_END;
                    default -> {
                        // F1..F12 map onto KEYCODE_F1 (131) onward.
                        if (Pattern.compile("F(?:[1-9]|1[0-2])").matcher(mainKey).matches()) {
                            // "F10" becomes 130 + 10 = 140.
                            keyCode = 130 + Integer.parseInt(mainKey.substring(1));
                        } else {
                            // Single letters and digits are looked up by constant name: "a"
                            // becomes "KEYCODE_A" and "7" becomes "KEYCODE_7". A name Android does
                            // not know yields KEYCODE_UNKNOWN and the command fails.
                            int androidKeyCode =
                                    KeyEvent.keyCodeFromString(
                                            "KEYCODE_" + mainKey.toUpperCase(Locale.ROOT));
                            if (androidKeyCode == KeyEvent.KEYCODE_UNKNOWN) {
                                Failures.argumentError("Key is unsupported by Android.");
                                return;
                            }
                            keyCode = androidKeyCode;
                        }
                    }
                }
                // Down and up share one timestamp and a repeat count of 0, with the same modifier
                // state on both.
                long eventTime = SystemClock.uptimeMillis();
                view.dispatchKeyEvent(
                        new KeyEvent(
                                eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
                view.dispatchKeyEvent(
                        new KeyEvent(
                                eventTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0, metaState));
                // A key press such as Enter may trigger navigation, so the reply waits through the
                // load check and then reports page state.
                scheduleLoadCheck(view, null);
                return;
            }
            case "screenshot":
            {
                // The id is read here, while the command is active, and handed to ScreenshotTask,
                // which runs later on the executor.
                String commandId = currentCommandId();
                boolean fullPage = BrowserUtils.optBoolean(command, "fullPage", false);
                WebView view = activeWebView();
                Picture picture;
                // Full-page mode uses capturePicture. Otherwise only the view's own area is
                // recorded, each side forced to at least one pixel.
                if (fullPage) {
                    picture = view.capturePicture();
                } else {
                    int width = Math.max(1, view.getWidth());
                    int height = Math.max(1, view.getHeight());
                    picture = new Picture();
                    Canvas canvas = picture.beginRecording(width, height);
                    view.draw(canvas);
                    picture.endRecording();
                }
                int widthPx = picture.getWidth();
                int heightPx = picture.getHeight();
                // Rejects an empty picture or one over 24,000,000 pixels. The product is taken in
                // long because an int would overflow: 50,000 × 50,000 is 2.5 billion, beyond int
                // range. A 4000 × 6000 picture, exactly 24 million pixels, is accepted.
                if (widthPx < 1 || heightPx < 1 || (long) widthPx * heightPx > 24_000_000L) {
                    replyActive(
                            BrowserUtils.errorResult("Screenshot dimensions are outside the Android safety limit."));
                    return;
                }
                ScreenshotTask task =
                        new ScreenshotTask(this, commandId, picture, widthPx, heightPx, 0);
                // The command's reply is left to ScreenshotTask on the executor.
                executor.execute(task);
                return;
            }
            case "setViewport":
            {
                // Width and height are accepted from 240 to 4096. The scale must be within 0.5 to
                // 4 inclusive, and the mode exactly "desktop" or "mobile".
                int width = BrowserUtils.requireInt(command, "width", 240, 4_096);
                int height = BrowserUtils.requireInt(command, "height", 240, 4_096);
                double scale = BrowserUtils.requireDouble("deviceScaleFactor", command);
                if (scale < 0.5 || scale > 4.0) {
                    Failures.argumentError("deviceScaleFactor must be from 0.5 to 4.");
                    return;
                }
                String mode = BrowserUtils.requireString(command, "mode", 16, true);
                if (!"desktop".equals(mode) && !"mobile".equals(mode)) {
                    Failures.argumentError("Viewport mode must be desktop or mobile.");
                    return;
                }
                // The override is stored only after every argument has passed its check.
                viewportOverride =
                        BrowserUtils.jsonOf(
                                "width", width, "height", height, "mode", mode, "deviceScaleFactor", scale);
                // The presentation sizes are set first, then every tab's layout params are rebuilt
                // from them. All tabs take the new size, not only the active one.
                AgentBrowserPresentation presentation = tabController.presentation;
                presentation.widthDp = width;
                presentation.heightDp = height;
                Iterator<WebView> tabs = presentation.tabs.iterator();
                while (tabs.hasNext()) {
                    WebView webView = tabs.next();
                    webView.setLayoutParams(presentation.tabLayoutParams());
                }
                // After a 200 ms delay, ViewportSettleTask runs with the command id and a
                // ViewportReloadTask in variant 0. resetViewport posts the same pair with variant
                // 1.
                ViewportReloadTask reloadTask = new ViewportReloadTask(this, 0);
                String reloadCommandId = currentCommandId();
                handler.postDelayed(
                        new ViewportSettleTask(this, reloadCommandId, reloadTask, 0),
                        200L);
                return;
            }
            case "resetViewport":
            {
                // Clears the override and the presentation sizes, then rebuilds every tab's layout
                // params exactly as setViewport does.
                viewportOverride = null;
                AgentBrowserPresentation presentation = tabController.presentation;
                presentation.widthDp = null;
                presentation.heightDp = null;
                Iterator<WebView> tabs = presentation.tabs.iterator();
                while (tabs.hasNext()) {
                    WebView webView = tabs.next();
                    webView.setLayoutParams(presentation.tabLayoutParams());
                }
                ViewportReloadTask reloadTask = new ViewportReloadTask(this, 1);
                String id = currentCommandId();
                handler.postDelayed(
                        new ViewportSettleTask(this, id, reloadTask, 0),
                        200L);
                return;
            }
            case "tabs":
            {
                // The reply is sent before executeCommand returns, with the tab list under "tabs".
                JSONObject result = BrowserUtils.jsonOf("ok", true);
                BrowserUtils.putValue(result, "tabs", tabController.tabsJson());
                replyActive(result);
                return;
            }
            case "switchTab":
            {
                String tabId = BrowserUtils.requireString(command, "tabId", 64, true);
                AgentBrowserPresentation presentation = tabController.presentation;
                // An unknown tab id fails with an argument error before any tab changes.
                WebView view = presentation.tabsById.get(tabId);
                if (view == null) {
                    Failures.argumentError("Tab does not exist.");
                    return;
                }
                presentation.selectTab(view);
                // The selected view is then polled through scheduleTabSettle with a 20-second
                // deadline.
                scheduleTabSettle(view);
                return;
            }
            case "openTab":
            {
                // Without a url the tab opens about:blank. A given url is normalized as for
                // navigate.
                String rawTargetUrl = BrowserUtils.optString(command, "url", 8192, true);
                String targetUrl =
                        rawTargetUrl == null ? "about:blank" : UrlUtils.normalizeUrl(rawTargetUrl);
                AgentBrowserPresentation presentation = tabController.presentation;
                // The new tab is selected before loading, so activeWebView and the later state
                // read refer to it.
                WebView view = presentation.createTab();
                presentation.selectTab(view);
                view.loadUrl(targetUrl);
                scheduleTabSettle(view);
                return;
            }
            case "closeTab":
            {
                // tabId is null when absent.
                String tabId = BrowserUtils.optString(command, "tabId", 64, true);
                // tabId may be absent. The view that tabController.closeTab returns is the one waited on.
                scheduleTabSettle(tabController.closeTab(tabId));
                return;
            }
            default:
            {
                // An unknown kind gets an error naming it, sent through replyActive so the queue
                // moves on.
                replyActive(BrowserUtils.errorResult("Browser command is unsupported on Android: " + kind));
            }
        }
    }

    /**
     * Reads a snapshot of the active page and passes it to PageStateCallback, which wraps a
     * StateCallback carrying completedUrl. The snapshot script first strips every existing ref, so
     * refs from older snapshots stop resolving.
     */
    public void requestPageState(String completedUrl) {
        StateCallback result = new StateCallback(completedUrl, this);
        WebView webView = activeWebView();
        // Candidates hidden by display, visibility, zero opacity, an empty box or aria-hidden are
        // skipped. At most 200 visible ones get refs e1, e2 and so on in document order. Each name
        // is the first non-empty of aria-label, label text, alt, title, inner text, placeholder
        // and value; password values are never used as name or value. The output also carries url,
        // title, viewport size and scroll offsets, each bounded.
        evaluateScript(
                webView,
                ("\n"
                    + "        (function(){\n"
                    + "          try {\n"
                    + "            const refAttribute = 'data-prism-agent-ref';\n"
                    + "            document.querySelectorAll('[' + refAttribute + ']').forEach(\n"
                    + "              element => element.removeAttribute(refAttribute)\n"
                    + "            );\n"
                    + "            const selector = [\n"
                    + "              'a[href]', 'button', 'input:not([type=\"hidden\"])', 'textarea',\n"
                    + "              'select', 'summary', '[role]', '[contenteditable=\"true\"]',\n"
                    + "              '[tabindex]:not([tabindex=\"-1\"])', '[onclick]'\n"
                    + "            ].join(',');\n"
                    + "            const elements = [];\n"
                    + "            const candidates = document.querySelectorAll(selector);\n"
                    + "            for (const element of candidates) {\n"
                    + "              if (elements.length >= 200) break;\n"
                    + "              const style = getComputedStyle(element);\n"
                    + "              const rect = element.getBoundingClientRect();\n"
                    + "              if (\n"
                    + "                style.display === 'none' || style.visibility === 'hidden' ||\n"
                    + "                Number(style.opacity) === 0 || rect.width <= 0 || rect.height <= 0 ||\n"
                    + "                element.getAttribute('aria-hidden') === 'true'\n"
                    + "              ) continue;\n"
                    + "              const ref = 'e' + (elements.length + 1);\n"
                    + "              element.setAttribute(refAttribute, ref);\n"
                    + "              const tag = element.tagName.toLowerCase();\n"
                    + "              const type = String(element.getAttribute('type') || '').toLowerCase();\n"
                    + "              let role = element.getAttribute('role') || '';\n"
                    + "              if (!role) {\n"
                    + "                if (tag === 'a') role = 'link';\n"
                    + "                else if (tag === 'button') role = 'button';\n"
                    + "                else if (tag === 'select') role = 'combobox';\n"
                    + "                else if (tag === 'textarea') role = 'textbox';\n"
                    + "                else if (tag === 'input') {\n"
                    + "                  role = ['checkbox', 'radio'].includes(type) ? type : 'textbox';\n"
                    + "                } else role = tag || 'interactive';\n"
                    + "              }\n"
                    + "              const labels = element.labels\n"
                    + "                ? Array.from(element.labels).map(label => label.innerText).join(' ')\n"
                    + "                : '';\n"
                    + "              const rawName =\n"
                    + "                element.getAttribute('aria-label') || labels ||\n"
                    + "                element.getAttribute('alt') || element.getAttribute('title') ||\n"
                    + "                element.innerText || element.getAttribute('placeholder') ||\n"
                    + "                (type === 'password' ? '' : element.value) || '';\n"
                    + "              const item = {\n"
                    + "                ref,\n"
                    + "                role: String(role).slice(0, 64),\n"
                    + "                name: String(rawName).replace(/ +/g, ' ').trim().slice(0, 300)\n"
                    + "              };\n"
                    + "              if (type !== 'password' && typeof element.value === 'string') {\n"
                    + "                item.value = element.value.slice(0, 500);\n"
                    + "              }\n"
                    + "              if (element.disabled || element.getAttribute('aria-disabled') === 'true') {\n"
                    + "                item.disabled = true;\n"
                    + "              }\n"
                    + "              if (typeof element.checked === 'boolean') item.checked = element.checked;\n"
                    + "              elements.push(item);\n"
                    + "            }\n"
                    + "            return JSON.stringify({\n"
                    + "              url: String(location.href || '').slice(0, 16384),\n"
                    + "              title: String(document.title || '').replace(/ +/g, ' ').trim().slice(0, 500),\n"
                    + "              elements,\n"
                    + "              viewport: {\n"
                    + "                width: Math.max(1, Math.round(innerWidth || 1)),\n"
                    + "                height: Math.max(1, Math.round(innerHeight || 1))\n"
                    + "              },\n"
                    + "              scroll: { x: Number(scrollX || 0), y: Number(scrollY || 0) }\n"
                    + "            });\n"
                    + "          } catch (error) {\n"
                    + "            return JSON.stringify({error: String(error && error.message || error).slice(0, 1000)});\n"
                    + "          }\n"
                    + "        })()\n"
                    + "        "),
                new PageStateCallback(this, webView, result, 0));
    }

    public void evaluateOnActiveView(String source) {
        WebView view = activeWebView();
        // The result goes to RefCallback in mode 1, for the view that was active at call time.
        evaluateScript(view, source, new RefCallback(this, view, 1));
    }

    /**
     * Captures the command id now and starts the load wait 200 ms later. The deadline is 20
     * seconds from this call, so the initial delay counts against it.
     */
    public void scheduleLoadCheck(WebView view, String completedUrl) {
        String commandId = currentCommandId();
        long deadline = SystemClock.uptimeMillis() + 20_000L;
        handler.postDelayed(
                new LoadCheckTask(this, commandId, view, completedUrl, deadline),
                200L);
    }

    /**
     * Works like scheduleLoadCheck for tab changes, without a completed URL; the view passed in is
     * the one polled.
     */
    public void scheduleTabSettle(WebView view) {
        String commandId = currentCommandId();
        long deadline = SystemClock.uptimeMillis() + 20_000L;
        handler.postDelayed(new TabSettleTask(this, commandId, view, deadline), 200L);
    }

    // Polls every 100 ms until the page finishes loading or the deadline passes.
    public void awaitPageLoad(
            String commandId,
            WebView view,
            String expectedUrl,
            boolean hasExpectedUrl,
            long deadline) {
        // Stops silently once this command is no longer active or the instance has stopped, so a
        // leftover poll cannot reply for a later command.
        if (!isCurrentCommand(commandId)) {
            return;
        }
        // With progress at 60 and time left, another check runs in 100 ms. Once progress reaches
        // 100 the loop ends at once.
        if (view.getProgress() < 100 && SystemClock.uptimeMillis() < deadline) {
            Runnable retry =
                    () ->
                            awaitPageLoad(
                                    commandId, view, expectedUrl, hasExpectedUrl, deadline);
            handler.postDelayed(retry, 100L);
            return;
        }
        // Progress still under 100 here means the deadline has passed.
        if (view.getProgress() < 100) {
            replyActive(BrowserUtils.errorResult("Android browser page load timed out."));
            return;
        }
        // With hasExpectedUrl set, a fresh snapshot of whichever tab is active now, not
        // necessarily view, goes to PageStateReplyCallback. The script is the same one
        // requestPageState injects. Otherwise requestPageState runs with expectedUrl as the
        // completed URL.
        if (hasExpectedUrl) {
            PageStateReplyCallback stateCallback = new PageStateReplyCallback(this);
            WebView activeWebView = activeWebView();
            evaluateScript(
                    activeWebView,
                    "\n"
                            + "        (function(){\n"
                            + "          try {\n"
                            + "            const refAttribute = 'data-prism-agent-ref';\n"
                            + "            document.querySelectorAll('[' + refAttribute + ']').forEach(\n"
                            + "              element => element.removeAttribute(refAttribute)\n"
                            + "            );\n"
                            + "            const selector = [\n"
                            + "              'a[href]', 'button', 'input:not([type=\"hidden\"])', 'textarea',\n"
                            + "              'select', 'summary', '[role]', '[contenteditable=\"true\"]',\n"
                            + "              '[tabindex]:not([tabindex=\"-1\"])', '[onclick]'\n"
                            + "            ].join(',');\n"
                            + "            const elements = [];\n"
                            + "            const candidates = document.querySelectorAll(selector);\n"
                            + "            for (const element of candidates) {\n"
                            + "              if (elements.length >= 200) break;\n"
                            + "              const style = getComputedStyle(element);\n"
                            + "              const rect = element.getBoundingClientRect();\n"
                            + "              if (\n"
                            + "                style.display === 'none' || style.visibility === 'hidden' ||\n"
                            + "                Number(style.opacity) === 0 || rect.width <= 0 || rect.height <= 0 ||\n"
                            + "                element.getAttribute('aria-hidden') === 'true'\n"
                            + "              ) continue;\n"
                            + "              const ref = 'e' + (elements.length + 1);\n"
                            + "              element.setAttribute(refAttribute, ref);\n"
                            + "              const tag = element.tagName.toLowerCase();\n"
                            + "              const type = String(element.getAttribute('type') || '').toLowerCase();\n"
                            + "              let role = element.getAttribute('role') || '';\n"
                            + "              if (!role) {\n"
                            + "                if (tag === 'a') role = 'link';\n"
                            + "                else if (tag === 'button') role = 'button';\n"
                            + "                else if (tag === 'select') role = 'combobox';\n"
                            + "                else if (tag === 'textarea') role = 'textbox';\n"
                            + "                else if (tag === 'input') {\n"
                            + "                  role = ['checkbox', 'radio'].includes(type) ? type : 'textbox';\n"
                            + "                } else role = tag || 'interactive';\n"
                            + "              }\n"
                            + "              const labels = element.labels\n"
                            + "                ? Array.from(element.labels).map(label => label.innerText).join(' ')\n"
                            + "                : '';\n"
                            + "              const rawName =\n"
                            + "                element.getAttribute('aria-label') || labels ||\n"
                            + "                element.getAttribute('alt') || element.getAttribute('title') ||\n"
                            + "                element.innerText || element.getAttribute('placeholder') ||\n"
                            + "                (type === 'password' ? '' : element.value) || '';\n"
                            + "              const item = {\n"
                            + "                ref,\n"
                            + "                role: String(role).slice(0, 64),\n"
                            + "                name: String(rawName).replace(/ +/g, ' ').trim().slice(0, 300)\n"
                            + "              };\n"
                            + "              if (type !== 'password' && typeof element.value === 'string') {\n"
                            + "                item.value = element.value.slice(0, 500);\n"
                            + "              }\n"
                            + "              if (element.disabled || element.getAttribute('aria-disabled') === 'true') {\n"
                            + "                item.disabled = true;\n"
                            + "              }\n"
                            + "              if (typeof element.checked === 'boolean') item.checked = element.checked;\n"
                            + "              elements.push(item);\n"
                            + "            }\n"
                            + "            return JSON.stringify({\n"
                            + "              url: String(location.href || '').slice(0, 16384),\n"
                            + "              title: String(document.title || '').replace(/ +/g, ' ').trim().slice(0, 500),\n"
                            + "              elements,\n"
                            + "              viewport: {\n"
                            + "                width: Math.max(1, Math.round(innerWidth || 1)),\n"
                            + "                height: Math.max(1, Math.round(innerHeight || 1))\n"
                            + "              },\n"
                            + "              scroll: { x: Number(scrollX || 0), y: Number(scrollY || 0) }\n"
                            + "            });\n"
                            + "          } catch (error) {\n"
                            + "            return JSON.stringify({error: String(error && error.message || error).slice(0, 1000)});\n"
                            + "          }\n"
                            + "        })()\n"
                            + "        ",
                    new PageStateCallback(this, activeWebView, stateCallback, 0));
            return;
        }
        requestPageState(expectedUrl);
    }

    /**
     * Binds the result to the command active at call time through EvaluationResultCallback. If
     * evaluateJavascript throws synchronously, the error message reaches the callback, with null
     * as its second argument, only while that command is still current.
     */
    public void evaluateScript(
            WebView view, String source, EvaluateCallback result) {
        // currentCommandId reports a state error when no command is active.
        String commandId = currentCommandId();
        try {
            ValueCallback<String> callback =
                    new EvaluationResultCallback(this, commandId, result);
            view.evaluateJavascript(source, callback);
        } catch (Throwable error) {
            if (isCurrentCommand(commandId)) {
                result.onResult(BrowserUtils.errorMessage(error), null);
            }
        }
    }

    /**
     * True only while not stopped and the given id equals the active command's id.
     * Intrinsics.areEqual compares null-safely, but activeCommand must be non-null here anyway.
     */
    public boolean isCurrentCommand(String commandId) {
        return !stopped
                && activeCommand != null
                && Intrinsics.areEqual(commandId, activeCommand.id);
    }

    public String currentCommandId() {
        if (activeCommand != null) {
            return activeCommand.id;
        }
        Failures.stateError("Android browser has no active command.");
        return null;
    }

    public WebView activeWebView() {
        WebView active = tabController.presentation.activeView;
        if (active != null) {
            return active;
        }
        Failures.stateError("Android browser has no active tab.");
        return null;
    }

    /**
     * Does nothing when no command is active, so a late reply after completion or cancellation is
     * dropped.
     */
    public void replyActive(JSONObject reply) {
        if (activeCommand == null) {
            return;
        }
        completeCommand(activeCommand.id, reply);
    }

    /**
     * Ignores ids that are not the active command. A repeated or late completion for an id is
     * therefore harmless: only the first takes effect.
     */
    public void completeCommand(String commandId, JSONObject reply) {
        PendingCommand completed = activeCommand;
        if (completed == null || !Intrinsics.areEqual(commandId, completed.id)) {
            return;
        }
        String effectiveId = completed.id;
        // The timeout runnable is taken off the handler before the slot is freed, so it no longer
        // runs for this command.
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        timeoutTask = null;
        // activeCommand must be null before startNextCommand runs, because that method returns
        // early otherwise.
        activeCommand = null;
        // remove both tests and clears the cancellation mark, so a later command that reuses this
        // id is not silenced.
        boolean cancelled = cancelledIds.remove(effectiveId);
        if (!cancelled && !stopped) {
            // The reply goes to the sink the command arrived with, not to a shared one.
            AgentBrowserPresentation presentation = completed.sink.presentation;
            presentation.sendCommandResult(effectiveId, reply);
        }
        // The queue moves on even when the reply was suppressed by cancellation.
        startNextCommand();
    }
}
