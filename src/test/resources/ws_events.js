// A WebSocket server of the ws package for the WEBSOCKET event source: node ws_events.js <port>
// (0: a free one). Prints the port it listens on and each client's request headers; sends each line
// read from stdin to every connected client.
const { WebSocketServer } = require('ws');
const server = new WebSocketServer({ host: '127.0.0.1', port: Number(process.argv[2] || 0) });
server.on('listening', () => console.log('listening ' + server.address().port));
server.on('connection', (client, request) => console.log('connected ' + JSON.stringify(request.headers)));
require('readline').createInterface({ input: process.stdin })
  .on('line', line => server.clients.forEach(client => client.send(line)));
