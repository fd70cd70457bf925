import './account.js';
