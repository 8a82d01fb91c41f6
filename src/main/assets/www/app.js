// Talks to Java only through the web-message channel "sakinah" that FrameChannel.attach registers.
(function () {
  var out = document.getElementById('out');
  function show(what, data) { out.textContent = what + ' ' + JSON.stringify(data) + '\n' + out.textContent; }

  var channel = window.sakinah, nextId = 1, calls = {};
  if (channel) {
    channel.onmessage = function (e) {
      var reply = JSON.parse(e.data);
      show(calls[reply.id] || 'reply', reply.r !== undefined ? reply.r : reply);
      delete calls[reply.id];
    };
  }
  function call(m, a) {
    if (!channel) { show(m, 'channel unavailable'); return; }
    var id = nextId++;
    calls[id] = m;
    channel.postMessage(JSON.stringify({ id: id, m: m, a: a }));
  }

  window.__sakinahPermission = function (r) { show('permission', r); };
  window.__sakinahLocation = function (r) { show('location fix', r); };

  var buttons = document.querySelectorAll('button[data-m]');
  for (var i = 0; i < buttons.length; i++) {
    buttons[i].onclick = function () {
      var spec = this.getAttribute('data-a'), a = [];
      if (spec) spec.split(',').forEach(function (s) {
        a.push(s.charAt(0) === '#' ? document.getElementById(s.slice(1)).value : s);
      });
      call(this.getAttribute('data-m'), a);
    };
  }

  // MainActivity sets window.__sakinahShell after the page has loaded, so check again then.
  function status() {
    var shell = window.__sakinahShell;
    document.getElementById('channel').textContent = shell && shell.channel === 'unsupported'
        ? 'The native channel is unsupported by this WebView.'
        : (channel ? 'Native channel ready.' : 'Native channel not found.');
  }
  status();
  window.addEventListener('load', function () { setTimeout(status, 500); });
})();
