'use strict';
// The web UI: sign-in, dashboard, cameras, recordings, storage and cloud. Every server error is shown.
let csrf = '', state = null, timers = [], authPath = '';
const images = {};
const $ = id => document.getElementById(id);
const show = message => { $('error').textContent = message || ''; };
const run = f => (...args) => { show(''); return Promise.resolve().then(() => f(...args)).catch(e => show(e.message)); };
const el = (tag, text, cls) => { const e = document.createElement(tag); if (text !== undefined) e.textContent = text; if (cls) e.className = cls; return e; };
const button = (text, onclick, cls) => { const b = el('button', text, cls); b.type = 'button'; b.onclick = run(onclick); return b; };
const gb = bytes => (bytes / 1e9).toFixed(1) + ' GB';

async function request(path, body) {
  const options = body === undefined ? {} : { method: 'POST', headers: { 'Content-Type': 'application/json', 'X-Watch-CSRF': csrf }, body: JSON.stringify(body) };
  const r = await fetch(path, options);
  if (!(r.headers.get('Content-Type') || '').startsWith('application/json')) { if (!r.ok) throw new Error('Request failed (' + r.status + ')'); return r; }
  const json = await r.json();
  if (json.error) { if (r.status === 401 && authPath === '') signedOut(); throw new Error(json.error); }
  if (json.csrf) csrf = json.csrf;
  return json;
}

async function start() {
  authPath = 'none';
  const meta = await request('/meta');
  if (!meta.configured) return auth(meta.local ? 'Create a password (at least 8 characters)' : 'Create the password on the tablet first', meta.local ? '/setup' : null);
  try { await request('/auth'); dashboard(); } catch (e) { auth('Sign in', '/login'); show(''); }
}
function auth(title, path) {
  authPath = path || 'none'; $('auth').hidden = false; $('main').hidden = true; $('signOut').hidden = true;
  $('authTitle').textContent = title; $('authForm').hidden = !path;
}
function signedOut() { timers.forEach(clearInterval); timers = []; csrf = ''; start().catch(e => show(e.message)); }
function dashboard() {
  authPath = ''; $('auth').hidden = true; $('main').hidden = false; $('signOut').hidden = false; $('password').value = '';
  $('storageButtons').hidden = $('openArchive').hidden = !window.Tablet;
  refresh().catch(e => show(e.message));
  timers = [setInterval(() => refresh().catch(e => show(e.message)), 3000), setInterval(frames, 1500)];
}

async function refresh() {
  state = await request('/state');
  const list = $('cameras'); list.textContent = '';
  for (const c of state.cameras) {
    const tile = el('div', undefined, 'tile' + (c.enabled ? ' on' : ''));
    tile.append(el('h3', c.name), el('p', c.state, 'state'), button(c.enabled ? 'Switch off' : 'Switch on', () => toggle(c.id, !c.enabled), c.enabled ? '' : 'off'));
    if (c.source !== undefined) tile.append(' ', button('Edit', () => editCamera(c)));
    if (c.enabled) { if (images[c.id]) { const img = el('img'); img.src = images[c.id]; img.alt = c.name; img.dataset.id = c.id; tile.append(img); } else tile.append(el('p', 'Waiting for live image')); }
    list.append(tile);
  }
  const quality = $('quality');
  if (document.activeElement !== quality) { quality.textContent = ''; for (const q of ['auto'].concat(state.usb.sizes)) quality.append(new Option(q, q)); quality.value = state.usb.quality; }
  const s = state.status;
  $('status').textContent = 'Cloud: ' + (s.cloud || state.cloud.lastUploadStatus || (state.cloud.enabled ? 'on' : 'off')) + ' · Cloud live: ' + (s.cloudLive || '–') + ' · Battery: ' + (state.battery.level >= 0 ? state.battery.level + '%' : '–') + (state.battery.charging ? ' charging' : '') + (s.battery ? ' · ' + s.battery : '') + ' · Pending uploads: ' + state.cloud.pending;
  $('storageText').textContent = 'Storage: ' + (state.storage.folder ? 'chosen folder' : 'internal') + ', ' + gb(state.storage.free) + ' free, ' + gb(state.storage.needed) + ' needed for 30 days';
  const select = $('recordingCamera'), chosen = select.value;
  select.textContent = ''; select.append(new Option('All cameras', ''));
  for (const c of state.cameras) select.append(new Option(c.name, c.id));
  select.value = chosen;
}
async function frames() {
  if (!state) return;
  for (const c of state.cameras.filter(c => c.enabled)) {
    const r = await fetch('/frame?camera=' + encodeURIComponent(c.id)).catch(() => null);
    const old = images[c.id];
    images[c.id] = r && r.ok ? URL.createObjectURL(await r.blob()) : null;
    const img = document.querySelector('img[data-id="' + CSS.escape(c.id) + '"]');
    if (img && images[c.id]) img.src = images[c.id];
    if (old) setTimeout(() => URL.revokeObjectURL(old), 5000);
  }
}
async function toggle(id, enabled) { await request('/toggle', { id, enabled }); await refresh(); }

function open(id) { for (const p of document.querySelectorAll('.panel')) p.hidden = p.id !== id; }
function editCamera(c) { $('cameraId').value = c ? c.id : ''; $('cameraName').value = c ? c.name : ''; $('cameraSource').value = c ? c.source : ''; $('cameraMessage').textContent = ''; open('cameraForm'); }
async function testCamera() { $('cameraMessage').textContent = 'Testing…'; try { $('cameraMessage').textContent = (await request('/camera/test', { source: $('cameraSource').value })).message; } catch (e) { $('cameraMessage').textContent = ''; throw e; } }
async function saveCamera() { await request('/camera', { id: $('cameraId').value, name: $('cameraName').value, source: $('cameraSource').value }); $('cameraForm').hidden = true; show(''); await refresh(); }

async function listRecordings() {
  const since = $('since').value, until = $('until').value;
  const list = (await request('/recordings?camera=' + encodeURIComponent($('recordingCamera').value) + (since ? '&since=' + new Date(since).getTime() : '') + (until ? '&until=' + new Date(until).getTime() : ''))).recordings;
  const body = $('recordings'); body.textContent = '';
  if (!list.length) body.append(el('tr', 'No recordings'));
  for (const r of list) {
    const row = el('tr'), from = el('input'), to = el('input'), download = el('a', 'Download');
    from.type = to.type = 'number'; from.min = to.min = '0'; from.value = '0'; to.value = Math.max(1, Math.round((r.end - r.start) / 1000)); from.title = 'Clip start (s)'; to.title = 'Clip end (s)';
    download.href = '/video?id=' + r.id + '&download=1'; download.download = 'camera-' + r.id + '.mp4';
    const cells = [el('span', r.name), el('span', new Date(r.start).toLocaleString()), el('span', Math.round((r.end - r.start) / 1000) + ' s · ' + (r.size / 1e6).toFixed(1) + ' MB' + (r.cloud ? ' · in cloud' : '')),
      button('Play', () => play(r.id)), download, from, to, button('Export clip', () => exportClip(r.id, Number(from.value), Number(to.value)))];
    for (const c of cells) { const td = el('td'); td.append(c); row.append(td); }
    body.append(row);
  }
}
function play(id) { const v = $('player'); v.src = '/video?id=' + id; v.hidden = false; v.play().catch(() => {}); }
async function exportClip(id, from, to) {
  if (window.Tablet) { Tablet.exportClip(id, from, to, csrf); show('Exporting clip…'); return; }
  const r = await request('/clip', { id, from, to }), link = el('a');
  link.href = URL.createObjectURL(await r.blob()); link.download = 'clip-' + id + '.mp4'; document.body.append(link); link.click(); link.remove();
}
async function saveCloud() {
  await request('/cloud', { enabled: $('cloudEnabled').checked, url: $('cloudUrl').value, token: $('cloudToken').value });
  $('cloudToken').value = ''; show('Cloud settings saved'); await refresh();
}
function openCloud() { $('cloudEnabled').checked = state.cloud.enabled; $('cloudUrl').value = state.cloud.url; open('cloudForm'); }

// MainActivity's back button: closes the player or an open form, back to the dashboard.
window.goBack = () => {
  const v = $('player');
  if (!v.hidden) { v.pause(); v.removeAttribute('src'); v.hidden = true; return; }
  for (const p of document.querySelectorAll('.panel')) p.hidden = true;
};

document.addEventListener('DOMContentLoaded', () => {
  $('authForm').onsubmit = run(async e => { e.preventDefault(); await request(authPath, { password: $('password').value }); show(''); dashboard(); });
  $('signOut').onclick = run(async () => { await request('/logout', {}); signedOut(); });
  $('addCamera').onclick = () => editCamera(null);
  $('testCamera').onclick = run(testCamera);
  $('cameraForm').onsubmit = run(e => { e.preventDefault(); return saveCamera(); });
  $('openRecordings').onclick = () => open('recordingsPanel');
  $('recordingsForm').onsubmit = run(e => { e.preventDefault(); return listRecordings(); });
  $('openCloud').onclick = openCloud;
  $('cloudForm').onsubmit = run(e => { e.preventDefault(); return saveCloud(); });
  $('openArchive').onclick = () => Tablet.openCloudArchive();
  $('chooseStorage').onclick = () => Tablet.chooseStorage();
  $('internalStorage').onclick = () => Tablet.internalStorage();
  $('quality').onchange = run(async () => { await request('/quality', { quality: $('quality').value }); show(''); });
  for (const c of document.querySelectorAll('.close')) c.onclick = window.goBack;
  start().catch(e => show(e.message));
});
