// Stand-in signage server for this machine (not the real product server): Socket.IO events and the
// REST routes the player calls, answering from data that a run posts to /control/data and serving
// the files in stubs/files. Start: PORT=3000 API_KEY=stub-key node stubs/server.js
const http = require('http');
const fs = require('fs');
const path = require('path');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT || 3000);
const API_KEY = process.env.API_KEY || 'stub-key';
const FILES = path.join(__dirname, 'files');
const data = { screens: {}, playlists: {}, media: {}, version: { versionCode: 0, versionName: '0', url: '/files/app.apk' } };
const received = [];

function send(res, code, body, type = 'application/json') {
  res.writeHead(code, { 'Content-Type': type });
  res.end(type === 'application/json' ? JSON.stringify(body) : body);
}

function sendFile(res, name) {
  const file = path.join(FILES, path.basename(name));
  if (!fs.existsSync(file)) return send(res, 404, { error: 'not found' });
  const types = { '.png': 'image/png', '.mp4': 'video/mp4', '.apk': 'application/vnd.android.package-archive' };
  send(res, 200, fs.readFileSync(file), types[path.extname(file)] || 'application/octet-stream');
}

function readBody(req) {
  return new Promise((resolve) => {
    let text = '';
    req.on('data', (chunk) => (text += chunk));
    req.on('end', () => resolve(text ? JSON.parse(text) : {}));
  });
}

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const parts = url.pathname.split('/').filter(Boolean);
  if (parts[0] === 'control') {
    if (req.method === 'POST' && parts[1] === 'data') {
      const body = await readBody(req);
      for (const key of Object.keys(body)) data[key] = Object.assign(data[key] || {}, body[key]);
      return send(res, 200, { ok: true });
    }
    if (req.method === 'POST' && parts[1] === 'emit') {
      const body = await readBody(req);
      io.emit(body.event, body.payload);
      return send(res, 200, { ok: true, clients: io.engine.clientsCount });
    }
    if (parts[1] === 'received') return send(res, 200, received);
  }
  if (url.pathname === '/version.json') return send(res, 200, data.version);
  if (parts[0] === 'files' || parts[0] === 'uploads') return sendFile(res, parts[parts.length - 1]);
  if (url.pathname === '/api/time') return send(res, 200, { time: Date.now() });
  if (parts[0] === 'api') {
    if (req.headers['x-api-key'] !== API_KEY) return send(res, 401, { error: 'invalid api key' });
    const [, kind, id, sub] = parts;
    const table = { screens: data.screens, media: data.media, playlists: data.playlists }[kind];
    if (kind === 'update' && id === 'check') {
      const code = Number(url.searchParams.get('versionCode') || 0);
      return send(res, 200, { updateAvailable: data.version.versionCode > code, version: data.version.versionName,
        versionCode: data.version.versionCode, downloadUrl: data.version.url, message: null });
    }
    if (table && table[id]) {
      if (kind === 'media' && sub === 'file') return sendFile(res, table[id].file_path);
      return send(res, 200, table[id]);
    }
  }
  send(res, 404, { error: 'not found' });
});

const io = new Server(server);
io.use((socket, next) => (socket.handshake.headers['x-api-key'] === API_KEY ? next() : next(new Error('invalid api key'))));
io.on('connection', (socket) => {
  const record = (event) => (payload) => received.push({ event, payload, at: Date.now() });
  socket.on('register_screen', (payload) => {
    record('register_screen')(payload);
    socket.data.screenId = payload && payload.screenId;
    socket.emit('registration_confirmed', { screenId: socket.data.screenId });
  });
  for (const event of ['heartbeat', 'screenshot', 'media_ready', 'video_wall_playing', 'drift_report']) {
    socket.on(event, record(event));
  }
  socket.on('sync_time', (payload) => {
    record('sync_time')(payload);
    socket.emit('sync_time_response', { clientTime: payload && payload.clientTime, serverTime: Date.now() });
  });
  socket.on('master_time_update', (payload) => {
    record('master_time_update')(payload);
    socket.broadcast.emit('master_time_sync', { masterScreenId: payload.screenId, currentTime: payload.currentTime, serverTime: Date.now() });
  });
});

server.listen(PORT, '127.0.0.1', () => console.log(`stub server listening on ${server.address().port}`));
