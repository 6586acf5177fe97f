/*
 * Hosts a rich-text note editor: a WebView shows an HTML page with one contenteditable div, and
 * the page's script turns the edited DOM back into Markdown. Compose creates the WebView once,
 * stores it in the controller's web property and clears it on release, so the controller can only
 * reach the page while the view exists. The page talks back through a Bridge object exposed as
 * AndroidBridge, calling onReady when its script runs and onChanged after edits. The dark flag
 * goes to the page's applyTheme on first load and again on every recomposition.
 */
package com.seltatro.notas.ui

import android.graphics.Color
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/*
 * Editor WYSIWYG: WebView com contenteditable (sanitizado) e conversão HTML→Markdown.
 *
 * A cada edição (com debounce) o WebView chama AndroidBridge.onChanged(); ao carregar chama
 * AndroidBridge.onReady().
 *   • Segurança: domStorage/File/ContentAccess desligados e remoção de script/iframe/object/embed,
 *     atributos on* e URLs javascript:/vbscript: no JS. Página carregada com base em file:///android_asset/.
 */

@Composable
fun EditorWebView(
    controller: WysiwygController,
    dark: Boolean,
    modifier: Modifier = Modifier,
) {
    // Keyed on controller, so recompositions reuse the same Bridge instance and a new one is built
    // only when a different controller is passed.
    val bridge = remember(controller) { controller.Bridge() }
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                // Gives the controller its handle to this WebView; onRelease sets it back to null
                // before destroy, so the controller never keeps a destroyed view.
                controller.web = this
                // Runs for each newly created WebView, before the page is loaded.
                controller.reset()
                // Needed because the whole editor, from sanitizing to Markdown conversion and the
                // bridge calls, is JavaScript inside the page.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = false          // sem storage
                settings.allowFileAccess = false            // carrega só file:///android_asset/
                settings.allowContentAccess = false
                settings.builtInZoomControls = false
                // With a transparent view, the visible colors come only from the page's --bg and
                // --fg variables, which applyTheme switches.
                setBackgroundColor(Color.TRANSPARENT)
                // The name must stay "AndroidBridge" because the page script calls
                // AndroidBridge.onReady() and AndroidBridge.onChanged(). It is added before
                // loadDataWithBaseURL because an injected interface becomes visible to JavaScript
                // only from the next page load.
                addJavascriptInterface(bridge, "AndroidBridge")
                webViewClient = object : WebViewClient() {
                    // The update lambda can run before the page and its applyTheme function exist,
                    // so the theme is applied again here once loading ends. dark is interpolated
                    // as the literal true or false.
                    override fun onPageFinished(view: WebView, url: String?) {
                        view.evaluateJavascript("applyTheme($dark)", null)
                    }
                    // não navega para uma URL http(s): a página do editor fica, com o que não foi salvo
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                        request.url.toString().startsWith("http")
                }
                // The page comes from the WYSIWYG_PAGE string, not from a file; the base URL only
                // sets the origin that relative URLs in the document resolve against.
                loadDataWithBaseURL("file:///android_asset/", WYSIWYG_PAGE, "text/html", "UTF-8", null)
            }
        },
        update = { it.evaluateJavascript("applyTheme($dark)", null) },
        onRelease = {
            controller.web = null
            it.destroy()
        },
    )
}

/**
 * Inside the page, setHtml passes incoming HTML through sanitize, and getMd returns raw innerHTML
 * when FORMAT is 'html', otherwise block(ed). block joins blocks with blank lines and lets inline
 * handle runs of text, while esc backslash-escapes Markdown characters and leading '#' runs.
 * Example: <h2>a_b</h2> becomes "## a\_b", and <ol><li><input type=checkbox checked>Buy</li></ol>
 * becomes "1. [x] Buy". Each input event restarts a 350 ms timer, so a burst of typing yields one
 * onChanged call, and only while EDITABLE is true.
 */
private val WYSIWYG_PAGE = """<!DOCTYPE html>
<html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1, user-scalable=no">
<style>
:root{--fg:#222;--bg:#fff;--mut:#888;--acc:#1c71d8;--line:#e2e2e2;--soft:#f3f3f3}
.dark{--fg:#e6e6e6;--bg:#1e1e1e;--mut:#9a9a9a;--acc:#78aeff;--line:#3a3a3a;--soft:#2a2a2a}
html,body{margin:0;padding:0;background:var(--bg);color:var(--fg)}
#ed{padding:16px 18px;font:15px/1.6 -apple-system,Roboto,sans-serif;outline:none;min-height:70vh;word-break:break-word}
#ed[contenteditable="true"]:focus{outline:none}
#ed h1{font-size:1.6em;border-bottom:1px solid var(--line);padding-bottom:.2em}
#ed h2{font-size:1.3em}#ed h3{font-size:1.15em}
#ed blockquote{margin:.6em 0;padding:.2em .9em;border-left:3px solid var(--acc);color:var(--mut);background:var(--soft)}
#ed pre{background:var(--soft);border:1px solid var(--line);border-radius:6px;padding:10px;overflow-x:auto}
#ed code{background:var(--soft);padding:1px 5px;border-radius:4px;font-family:monospace}
#ed pre code{background:none;padding:0}
#ed a{color:var(--acc)}
#ed table{border-collapse:collapse}#ed th,#ed td{border:1px solid var(--line);padding:4px 8px}
#ed img{max-width:100%}
#ed ul,#ed ol{padding-left:1.6em}
</style></head><body>
<div id="ed" contenteditable="true" spellcheck="false"></div>
<script>
var FORMAT='md'; var EDITABLE=true; var DEB=0;
function applyTheme(d){document.documentElement.className=d?'dark':'';}
function sanitize(html){
  var d=document.createElement('div'); d.innerHTML=html;
  var bad=d.querySelectorAll('script,iframe,object,embed');
  for(var i=0;i<bad.length;i++) bad[i].remove();
  var all=d.querySelectorAll('*');
  for(var j=0;j<all.length;j++){
    var attrs=all[j].attributes;
    for(var k=attrs.length-1;k>=0;k--){ if(/^on/i.test(attrs[k].name)||/^(javascript|vbscript):/i.test(attrs[k].value.replace(/[\s\u0000-\u001f]/g,''))) all[j].removeAttribute(attrs[k].name); }
  }
  return d.innerHTML;
}
function setHtml(h){ EDITABLE=document.getElementById('ed').getAttribute('contenteditable')==='true';
  document.getElementById('ed').innerHTML=sanitize(h||''); }
function setEditable(v){ EDITABLE=v; document.getElementById('ed').setAttribute('contenteditable',v?'true':'false'); }
function setFormat(f){ FORMAT=f; }
function execCmd(c,a){ document.getElementById('ed').focus();
  if(c==='formatBlock'&&a){document.execCommand('formatBlock',false,'<'+a+'>');}
  else document.execCommand(c,false,a||null); }
function esc(s){return s.replace(/[\\`~_*\[\]]/g,'\\$&').replace(/^#+(?=\s|$)/gm,'\\$&');}
function inline(node){
  if(node.nodeType===3) return esc(node.nodeValue);
  var out='';
  for(var i=0;i<node.childNodes.length;i++){
    var c=node.childNodes[i];
    if(c.nodeType===3){ out+=esc(c.nodeValue); continue; }
    if(c.nodeType!==1) continue;
    var t=c.tagName, inner=inline(c);
    if(t==='BR'){out+='\n';}
    else if(t==='STRONG'||t==='B'){out+='**'+inner+'**';}
    else if(t==='EM'||t==='I'){out+='*'+inner+'*';}
    else if(t==='DEL'||t==='S'||t==='STRIKE'){out+='~~'+inner+'~~';}
    else if(t==='CODE'){out+='`'+c.textContent+'`';}
    else if(t==='A'){out+='['+inner+']('+(c.getAttribute('href')||'')+')';}
    else if(t==='IMG'){out+='!['+(c.getAttribute('alt')||'')+']('+(c.getAttribute('src')||'')+')';}
    else if(t==='INPUT'){/* tratado no LI */}
    else if(t==='UL'||t==='OL'){out=out.replace(/\s+$/,'')+'\n'+block({childNodes:[c]}).replace(/^/gm,'    ');}
    else{out+=inner;}
  }
  return out;
}
function tableMd(el){
  var rows=el.querySelectorAll('tr'); if(!rows.length) return '';
  var cells=function(tr){var a=[];for(var i=0;i<tr.children.length;i++)a.push(inline(tr.children[i]).trim().replace(/\|/g,'\\|'));return a;};
  var head=cells(rows[0]); var body=[];
  for(var r=1;r<rows.length;r++) body.push(cells(rows[r]));
  var line=function(cs){return '| '+cs.join(' | ')+' |';};
  var sep=head.map(function(){return '---';});
  var out=[line(head),line(sep)];
  for(var b=0;b<body.length;b++) out.push(line(body[b]));
  return out.join('\n');
}
function block(root){
  var parts=[], run='';
  for(var i=0;i<root.childNodes.length;i++){
    var el=root.childNodes[i];
    // texto e elementos inline seguidos formam uma só linha
    if(el.nodeType===3||(el.nodeType===1&&/^(B|STRONG|I|EM|DEL|S|STRIKE|CODE|A|IMG|SPAN|U|SUB|SUP|MARK|FONT)$/.test(el.tagName))){run+=inline({childNodes:[el]}); continue;}
    if(run.trim())parts.push(run.trim()); run='';
    if(el.nodeType!==1) continue;
    var t=el.tagName, chunk=null;
    if(/^H[1-6]$/.test(t)) chunk='#'.repeat(+t[1])+' '+inline(el).trim();
    else if(t==='P'){ var nested=el.querySelector('ul,ol,blockquote,pre,table');
      chunk=(nested?block(el):inline(el)).trim(); }
    else if(t==='UL'||t==='OL'){
      var items=[]; var lis=el.children;
      for(var li=0;li<lis.length;li++){
        var cb=lis[li].querySelector('input[type=checkbox]');
        if(cb&&cb.closest('li')!==lis[li]) cb=null;  // a caixa de uma sublista não é deste item
        var marker=(t==='UL')?'- ':(li+1)+'. ';
        var text=inline(lis[li]).trim();
        items.push(cb?marker+(cb.checked?'[x] ':'[ ] ')+text:marker+text);
      }
      chunk=items.join('\n');
    }
    else if(t==='BLOCKQUOTE'){ var inner=el.children.length?block(el):inline(el).trim();
      chunk=inner.split('\n').map(function(l){return '> '+l;}).join('\n'); }
    else if(t==='PRE') chunk='```\n'+el.textContent.replace(/\n+$/,'')+'\n```';
    else if(t==='HR') chunk='---';
    else if(t==='TABLE') chunk=tableMd(el);
    else if(t==='BR') chunk=null;
    else { var s=inline(el).trim(); chunk=s; }
    if(chunk!==null&&chunk!=='') parts.push(chunk);
  }
  if(run.trim())parts.push(run.trim());
  return parts.join('\n\n');
}
function getMd(){
  var ed=document.getElementById('ed');
  if(FORMAT==='html') return ed.innerHTML;
  return block(ed);
}
document.getElementById('ed').addEventListener('input',function(){
  clearTimeout(DEB);
  DEB=setTimeout(function(){ if(EDITABLE) AndroidBridge.onChanged(); },350);
});
AndroidBridge.onReady();
</script></body></html>
"""
