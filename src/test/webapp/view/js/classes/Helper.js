var Helper = {
  format: function (text) { return '[' + text + ']'; } /* wraps */
};
