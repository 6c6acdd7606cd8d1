// Stand-in for the LiveChat chat server, which can't be had here: an in-memory REST and Socket.IO
// server. Listens on 127.0.0.1 at $PORT (0 picks a free port) and prints "listening on <port>".
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const users = []; // a user's id is its index + 1
const tokens = new Map();
const conversations = []; // {id, members: [userId, userId]}
const messages = [];
const sockets = new Map(); // userId -> number of open sockets

const publicUser = ({ password, ...user }) => user;
const isOnline = (id) => sockets.get(id) > 0;
const fail = (status, error) => [status, { error }];

function session(user) {
  const token = crypto.randomBytes(16).toString('hex');
  tokens.set(token, user);
  return { token, user: publicUser(user) };
}

function route(method, path, body, user, query) {
  const call = `${method} ${path}`;
  if (call === 'POST /api/auth/register') {
    const { username, phone, display_name, password } = body;
    if (!username || !display_name || !password) return fail(400, 'Missing required fields');
    if (users.some((u) => u.username === username)) return fail(409, 'Username already taken');
    users.push({ id: users.length + 1, username, display_name, phone, password });
    return [201, session(users[users.length - 1])];
  }
  if (call === 'POST /api/auth/login') {
    const found = body.identifier && users.find((u) => [u.username, u.phone].includes(body.identifier) && u.password === body.password);
    return found ? [200, session(found)] : fail(401, 'Wrong username/phone or password');
  }
  if (!user) return fail(401, 'Not signed in');
  const mine = conversations.filter((c) => c.members.includes(user.id));
  if (call === 'GET /api/conversations') {
    return [200, { conversations: mine.map((c) => {
      const other = users[c.members.find((m) => m !== user.id) - 1];
      return { id: c.id, other_user_id: other.id, other_user_name: other.display_name, is_online: isOnline(other.id) };
    }) }];
  }
  if (call === 'GET /api/users/search') {
    const q = (query.get('q') || '').toLowerCase();
    const found = users.filter((u) => u !== user && `${u.username}\n${u.display_name}`.toLowerCase().includes(q));
    return [200, { users: found.map(publicUser) }];
  }
  if (call === 'POST /api/conversations/direct') {
    const target = users[body.target_user_id - 1];
    if (!target || target === user) return fail(404, 'User not found');
    let found = mine.find((c) => c.members.includes(target.id));
    if (!found) conversations.push((found = { id: conversations.length + 1, members: [user.id, target.id] }));
    return [200, { conversation_id: found.id }];
  }
  const id = Number((path.match(/^\/api\/conversations\/(\d+)\/messages$/) || [])[1]);
  if (method === 'GET' && mine.some((c) => c.id === id)) {
    return [200, { messages: messages.filter((m) => m.conversation_id === id) }];
  }
  return fail(404, 'Not found');
}

const server = http.createServer((req, res) => {
  let data = '';
  req.on('data', (chunk) => (data += chunk));
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost');
    const user = tokens.get((req.headers.authorization || '').replace('Bearer ', ''));
    let reply = fail(400, 'Bad request');
    try {
      reply = route(req.method, url.pathname, JSON.parse(data || '{}'), user, url.searchParams);
    } catch (e) {}
    res.writeHead(reply[0], { 'Content-Type': 'application/json' }).end(JSON.stringify(reply[1]));
  });
});

const io = new Server(server);
io.use((socket, next) => {
  socket.user = tokens.get(socket.handshake.auth.token || socket.handshake.query.token);
  next(socket.user ? undefined : new Error('Not signed in'));
});
io.on('connection', (socket) => {
  const user = socket.user;
  const room = (id) => `conversation:${id}`;
  const status = () => socket.broadcast.emit('user_status_changed', { user_id: user.id, is_online: isOnline(user.id) });
  socket.join(`user:${user.id}`);
  sockets.set(user.id, (sockets.get(user.id) || 0) + 1);
  status();
  socket.on('disconnect', () => {
    sockets.set(user.id, sockets.get(user.id) - 1);
    if (!isOnline(user.id)) status();
  });
  socket.on('join_conversation', (id) => socket.join(room(id)));
  socket.on('leave_conversation', (id) => socket.leave(room(id)));
  socket.on('send_message', ({ conversation_id, content, message_type, file_url, file_name }) => {
    const conversation = conversations.find((c) => c.id === conversation_id && c.members.includes(user.id));
    if (!conversation) return;
    const message = { id: messages.length + 1, conversation_id, sender_id: user.id, content, message_type, file_url, file_name, created_at: new Date().toISOString() };
    messages.push(message);
    conversation.members.forEach((m) => io.to(`user:${m}`).emit('new_message', message));
  });
  const typing = (is_typing) => ({ conversation_id }) =>
    socket.to(room(conversation_id)).emit('user_typing', { conversation_id, user_id: user.id, is_typing });
  socket.on('typing_start', typing(true));
  socket.on('typing_stop', typing(false));
});

server.listen(Number(process.env.PORT || 3000), '127.0.0.1', () => console.log(`listening on ${server.address().port}`));
