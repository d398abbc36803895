// Apex chat view: speaks the message protocol of MkChatPanel (postMessage out, window 'message' events in).
(function () {
  var vs = acquireVsCodeApi();
  function send(m) { vs.postMessage(m); }
  function $(id) { return document.getElementById(id); }
  function el(tag, cls, text) {
    var e = document.createElement(tag);
    if (cls) e.className = cls;
    if (text != null) e.textContent = text;
    return e;
  }
  function btn(label, title, fn) {
    var b = el('button', 'mini', label);
    if (title) b.title = title;
    b.addEventListener('click', function (ev) { ev.stopPropagation(); fn(b); });
    return b;
  }

  var msgs = $('messages'), input = $('input'), status = $('status-bar');
  var agentMode = true, mode = 'agent', code = null, files = [], image = null;
  var live = null, liveText = '', todoBox = null, pickedModel = null;

  // ---- Markdown (escaped; fenced code, inline code, bold, italics, headings, lists, paragraphs) ----
  function esc(s) {
    return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
  }
  function inline(s) {
    return s.split(/(`[^`\n]+`)/).map(function (p, i) {
      if (i % 2) return '<code>' + esc(p.slice(1, -1)) + '</code>';
      return esc(p).replace(/\*\*([^*]+)\*\*/g, '<b>$1</b>')
        .replace(/(^|[\s(])_([^_\n]+)_(?=$|[\s).,:;!?])/g, '$1<i>$2</i>');
    }).join('');
  }
  function blocks(text) {
    var out = [], list = null, para = [];
    function flushPara() { if (para.length) out.push('<p>' + para.map(inline).join('<br>') + '</p>'); para = []; }
    function flushList() { if (list) out.push('<' + list.tag + '>' + list.items.join('') + '</' + list.tag + '>'); list = null; }
    text.split('\n').forEach(function (line) {
      var m;
      if (!line.trim()) { flushPara(); flushList(); return; }
      if ((m = /^\s*(?:[-*•])\s+(.*)$/.exec(line)) || (m = /^\s*\d+[.)]\s+(.*)$/.exec(line))) {
        var tag = /^\s*\d/.test(line) ? 'ol' : 'ul';
        flushPara();
        if (list && list.tag !== tag) flushList();
        if (!list) list = { tag: tag, items: [] };
        list.items.push('<li>' + inline(m[1]) + '</li>');
        return;
      }
      flushList();
      if ((m = /^#{1,6}\s+(.*)$/.exec(line))) { flushPara(); out.push('<h4>' + inline(m[1]) + '</h4>'); return; }
      para.push(line);
    });
    flushPara(); flushList();
    return out.join('');
  }
  // Fills box with rendered Markdown; fenced code gets Copy and Apply buttons.
  function md(box, text) {
    box.textContent = ''; text = String(text || '');
    var re = /^```[^\n]*\n?/gm, pos = 0, m, inCode = false, segs = [];
    while ((m = re.exec(text)) !== null) {
      segs.push({ code: inCode, s: text.slice(pos, m.index) });
      pos = re.lastIndex; inCode = !inCode;
    }
    segs.push({ code: inCode, s: text.slice(pos) });
    segs.forEach(function (g) {
      if (!g.code) { var d = el('div'); d.innerHTML = blocks(g.s); while (d.firstChild) box.appendChild(d.firstChild); return; }
      var src = g.s.replace(/\n$/, ''), wrap = el('div', 'code'), bar = el('div', 'code-bar');
      bar.appendChild(btn('Kopyala', 'Panoya kopyala', function (b) { navigator.clipboard.writeText(src); b.textContent = 'Kopyalandı'; }));
      bar.appendChild(btn('Uygula', 'Aktif editöre uygula', function () { send({ type: 'applyCode', code: src }); }));
      var pre = el('pre'); pre.appendChild(el('code', null, src));
      wrap.appendChild(bar); wrap.appendChild(pre); box.appendChild(wrap);
    });
  }

  // ---- Messages ----
  function scroll() { msgs.scrollTop = msgs.scrollHeight; }
  function userMsg(text) {
    var m = el('div', 'msg user'), body = el('div', 'body', text), acts = el('div', 'acts');
    m.dataset.text = text;
    function occ() {
      var n = 0, all = msgs.querySelectorAll('.msg.user');
      for (var i = 0; i < all.length && all[i] !== m; i++) if (all[i].dataset.text === text) n++;
      return n;
    }
    acts.appendChild(btn('↶', 'Buraya geri sar (dosyalar da geri döner)', function () { send({ type: 'rewind', text: text, occ: occ(), mode: 'edit' }); }));
    acts.appendChild(btn('↻', 'Yeniden gönder', function () { send({ type: 'rewind', text: text, occ: occ(), mode: 'retry' }); }));
    m.appendChild(body); m.appendChild(acts); msgs.appendChild(m); scroll();
    return m;
  }
  function aiMsg(text, meta) {
    var m = el('div', 'msg ai'), body = el('div', 'body'), acts = el('div', 'acts');
    md(body, text);
    m.appendChild(body);
    if (meta) m.appendChild(el('div', 'meta', meta));
    acts.appendChild(btn('👍', 'İyi yanıt', function () { send({ type: 'feedback', up: true }); }));
    acts.appendChild(btn('👎', 'Kötü yanıt', function () { send({ type: 'feedback', up: false }); }));
    m.appendChild(acts); msgs.appendChild(m); scroll();
    return m;
  }
  function note(text, cls) { var n = el('div', 'note ' + (cls || ''), text); msgs.appendChild(n); scroll(); return n; }
  function setBusy(b) { $('stop-btn').hidden = !b; $('send-btn').hidden = b; if (!b) status.textContent = ''; }
  function endLive() { if (live) live.remove(); live = null; liveText = ''; todoBox = null; }
  function token(t) {
    if (!live) { live = el('div', 'msg ai live'); live.appendChild(el('div', 'body')); msgs.appendChild(live); }
    liveText += t; md(live.firstChild, liveText); scroll();
  }
  function showEdits(box, edits) {
    (edits || []).forEach(function (e) {
      var row = el('div', 'edit'); row.dataset.path = e.path;
      row.appendChild(el('span', 'path', e.path));
      row.appendChild(btn('Önizle', 'Farkı göster', function () { send({ type: 'previewEdit', path: e.path, content: e.content }); }));
      row.appendChild(btn('Uygula', 'Dosyaya yaz', function () { send({ type: 'applyEdit', path: e.path, content: e.content }); }));
      box.insertBefore(row, box.querySelector('.acts'));
    });
  }
  function response(d) {
    endLive(); setBusy(false);
    if (d.lines) { aiMsg(d.lines.join('\n')); return; }
    if (d.content != null) { aiMsg('```\n' + d.content + '\n```'); return; }
    var meta = [d.activeModel || d.model || d.provider, d.activeRole,
      d.promptTokens != null ? d.promptTokens + '+' + d.completionTokens + ' token' + (d.ctxWindow ? ' / ' + d.ctxWindow : '') : null,
      d.flow ? ({ cloud: '☁ bulut', byok: '🔑 kendi anahtarın', local: '💻 yerel' }[d.flow.via] || d.flow.via) +
        (d.flow.provider ? ' (' + d.flow.provider + ')' : '') + (d.flow.data && d.flow.data !== 'unknown' ? ' · veri: ' + d.flow.data : '') : null
    ].filter(Boolean).join(' · ');
    showEdits(aiMsg(d.text, meta), d.edits);
    send({ type: 'getUsage' });   // a turn spends quota: refresh the usage pill
  }
  function usage(u) {
    var p = $('usage-pill'), t = u.label || '';
    if (u.plan !== 'byo' && u.plan !== 'err') t = u.unlimited ? (u.label || '') + ' ∞' : (u.label ? u.label + ' · ' : '') + u.dailyUsed + '/' + u.dailyLimit;
    p.textContent = t; p.title = u.monthlyLimit ? 'Ay: ' + u.monthlyUsed + '/' + u.monthlyLimit : t; p.hidden = false;
  }
  function models(d) {
    var s = $('model-select'); s.textContent = '';
    // A model whose provider (the part before '/') is down is marked unavailable.
    var down = (d.down || []).map(function (x) { return String(x.provider || x.model).split('/')[0]; });
    (d.models || []).forEach(function (id) {
      var o = el('option', null, (d.labels || {})[id] || id); o.value = id; s.appendChild(o);
      if (down.indexOf(id.split('/')[0]) >= 0) { o.textContent += ' ⚠ erişilemiyor'; o.className = 'down'; }
    });
    var add = el('option', null, '＋ Anahtar ekle…'); add.value = '__addkey__'; s.appendChild(add);
    if ((d.models || []).indexOf(d.current) >= 0) s.value = pickedModel = d.current;
    cb.checked = !!d.autoSwitch;
  }
  function imageResult(d) {
    endLive(); setBusy(false);
    var m = aiMsg('', d.model), img = el('img', 'gen'); img.onload = scroll; img.src = d.url; img.alt = d.prompt || '';
    var body = m.querySelector('.body'); body.appendChild(img);
    body.appendChild(btn('Kaydet', 'Görseli kaydet', function () { send({ type: 'saveImage', image: d.url, prompt: d.prompt || '' }); }));
    send({ type: 'getUsage' });
  }
  function setMode(md_) {
    mode = md_; var p = $('perm-pill');
    p.dataset.mode = md_; p.textContent = md_ === 'ask' ? 'Ask' : md_ === 'auto' ? 'Auto' : 'Agent';
  }
  function codeChip() {
    $('code-ctx').classList.toggle('on', !!code);
    $('code-preview').textContent = code ? code.split('\n')[0].slice(0, 60) + ' · ' + code.split('\n').length + ' satır' : '';
  }
  function chips() {
    var a = $('attachments'); a.textContent = '';
    files.forEach(function (f, i) {
      var c = el('span', 'chip', '📄 ' + f.name); c.appendChild(btn('✕', 'Kaldır', function () { files.splice(i, 1); chips(); })); a.appendChild(c);
    });
    if (image) {
      var c = el('span', 'chip'), t = el('img'); t.src = image; c.appendChild(t);
      c.appendChild(btn('✕', 'Kaldır', function () { image = null; chips(); })); a.appendChild(c);
    }
  }

  var handlers = {
    token: function (d) { token(d.text || ''); },
    delta: function (d) { token(d.text || ''); },
    streamReset: function () { if (live) { liveText = ''; md(live.firstChild, ''); } },
    streamKeep: function () { if (live) live.classList.remove('live'); live = null; liveText = ''; },
    progress: function (d) {
      if (d.kind === 'done') { setBusy(false); return; }
      note(d.text, 'progress'); status.textContent = d.text || '';
    },
    todo: function (d) {
      if (!todoBox) { todoBox = el('div', 'todo'); msgs.appendChild(todoBox); }
      todoBox.textContent = '';
      (d.items || []).forEach(function (t, i) {
        var ok = (d.done || []).indexOf(i) >= 0; todoBox.appendChild(el('div', ok ? 'done' : '', (ok ? '☑ ' : '☐ ') + t));
      });
      scroll();
    },
    info: function (d) { md(note('', 'info'), d.text); scroll(); },
    error: function (d) { endLive(); setBusy(false); note(d.text || 'Hata', 'error'); },
    cancelled: function (d) { endLive(); setBusy(false); note(d.text || 'İptal edildi.', 'info'); },
    response: response,
    restore: function (d) {
      msgs.textContent = ''; endLive();
      (d.messages || []).forEach(function (m) { if (m.role === 'user') userMsg(m.text); else aiMsg(m.text, m.provider); });
    },
    clear: function () { msgs.textContent = ''; endLive(); setBusy(false); },
    echoUser: function (d) { userMsg(d.text); setBusy(true); },
    prefill: function (d) { input.value = d.text || ''; input.focus(); },
    injectCode: function (d) { code = d.code || null; codeChip(); },
    workspaceContext: function (d) { files.push({ name: d.path, content: d.content }); chips(); status.textContent = d.s || ''; },
    imageResult: imageResult,
    editApplied: function (d) {
      msgs.querySelectorAll('.edit').forEach(function (r) { if (r.dataset.path === d.path) r.classList.add('applied'); });
      note('Uygulandı: ' + d.path, 'info');
    },
    learned: function (d) { note('🧠 Öğrenildi: ' + (d.items || []).join(' · '), 'info'); },
    usage: usage,
    mode: function (d) { setMode(d.mode); },
    lang: function (d) { document.documentElement.lang = d.lang; $('lang-btn').textContent = (d.lang || 'tr').toUpperCase(); },
    models: models
  };
  window.addEventListener('message', function (e) {
    var d = e.data; if (d && handlers[d.type]) handlers[d.type](d);
  });

  // ---- Sending ----
  function sendMessage() {
    var text = input.value.trim();
    if (!text && !image && !files.length) return;
    userMsg(text);
    send({ type: 'userMessage', text: text, agentMode: agentMode, code: code, attachedFiles: files, imageBase64: image });
    input.value = ''; code = null; files = []; image = null; codeChip(); chips(); setBusy(true);
  }
  function readFiles(list, asImage) {
    Array.prototype.forEach.call(list, function (f) {
      var r = new FileReader();
      r.onload = function () { if (asImage) image = r.result; else files.push({ name: f.name, content: r.result }); chips(); };
      if (asImage) r.readAsDataURL(f); else r.readAsText(f);
    });
  }
  var actions = {
    toggleAgent: function () {
      agentMode = !agentMode;
      $('mode-pill').classList.toggle('on', agentMode); $('agent-btn').classList.toggle('on', agentMode);
    },
    cyclePerm: function () { send({ type: 'setMode', mode: mode === 'ask' ? 'agent' : mode === 'agent' ? 'auto' : 'ask' }); },
    toggleGhost: function () { send({ type: 'cmd', cmd: 'ghost' }); },
    clearCode: function () { code = null; codeChip(); },
    triggerFile: function () { $('file-input').click(); },
    triggerImage: function () { $('img-input').click(); },
    getCtx: function () { send({ type: 'getWorkspaceContext' }); },
    stopMessage: function () { send({ type: 'cancel' }); },
    sendMessage: sendMessage,
    menu: function () { $('menu').hidden = !$('menu').hidden; },
    usage: function () { send({ type: 'getUsage' }); }
  };
  document.addEventListener('click', function (e) {
    var t = e.target.closest('[data-action],[data-cmd],[data-send]');
    if (!t) return;
    if (t.dataset.cmd) send({ type: 'cmd', cmd: t.dataset.cmd });
    else if (t.dataset.send) send({ type: t.dataset.send });
    else if (actions[t.dataset.action]) actions[t.dataset.action]();
    if (t.closest('#menu')) $('menu').hidden = true;
  });

  // Menu: the panel's commands, undo, settings, language and auto-switch.
  var top = $('top'), mb = el('button', null, '⋯'); mb.id = 'menu-btn'; mb.title = 'Komutlar'; mb.dataset.action = 'menu';
  top.appendChild(mb);
  var menu = el('div'); menu.id = 'menu'; menu.hidden = true;
  [['new', 'Yeni sohbet'], ['history', 'Geçmiş'], ['diagnose', 'Tanı'], ['commit', 'Commit mesajı'], ['rules', 'Kurallar (APEX.md)'],
   ['mcpAdd', 'MCP ekle'], ['mcpStatus', 'MCP durumu'], ['fixErrors', 'Hataları düzelt'], ['editSelection', 'Seçimi düzenle']
  ].forEach(function (c) { var b = el('button', null, c[1]); b.dataset.cmd = c[0]; menu.appendChild(b); });
  [['undoTurn', 'Son turu geri al'], ['openSettings', 'Ayarlar']].forEach(function (c) {
    var b = el('button', null, c[1]); b.dataset.send = c[0]; menu.appendChild(b);
  });
  var lb = btn('TR', 'Dil (tr/en)', function () { send({ type: 'setLang', lang: lb.textContent === 'TR' ? 'en' : 'tr' }); });
  lb.id = 'lang-btn'; menu.appendChild(lb);
  var al = el('label', 'auto'), cb = el('input'); cb.type = 'checkbox'; cb.checked = true;
  cb.addEventListener('change', function () { send({ type: 'setAutoSwitch', on: cb.checked }); });
  al.appendChild(cb); al.appendChild(document.createTextNode(' Otomatik model geçişi')); menu.appendChild(al);
  top.parentNode.insertBefore(menu, top.nextSibling);
  $('usage-pill').dataset.action = 'usage';

  $('model-select').addEventListener('change', function () {
    var s = this;
    if (s.value === '__addkey__') { s.value = pickedModel || s.options[0].value; send({ type: 'addKey' }); return; }
    pickedModel = s.value; send({ type: 'setModel', model: s.value });
  });
  input.addEventListener('keydown', function (e) {
    var k = e.key || e.keyCode;  // JavaFX WebView may leave key empty: fall back to keyCode
    if ((k === 'Enter' || k === 13) && !e.shiftKey) { e.preventDefault(); sendMessage(); }
    else if (k === 'Escape' || k === 27) send({ type: 'cancel' });
  });
  $('file-input').addEventListener('change', function () { readFiles(this.files, false); this.value = ''; });
  $('img-input').addEventListener('change', function () { readFiles(this.files, true); this.value = ''; });
  input.addEventListener('paste', function (e) {
    var items = (e.clipboardData && e.clipboardData.items) || [];
    for (var i = 0; i < items.length; i++) if (items[i].type.indexOf('image/') === 0) { readFiles([items[i].getAsFile()], true); e.preventDefault(); }
  });

  $('mode-pill').classList.add('on'); $('agent-btn').classList.add('on');
  codeChip();
  send({ type: 'ready' });
  send({ type: 'setLang' });   // neither tr nor en: the panel answers with the stored language
  send({ type: 'getModels' });
})();
