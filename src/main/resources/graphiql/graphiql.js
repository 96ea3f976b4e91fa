/*
 * The GraphiQL page: runs the query of the editor at the GraphQL endpoint, shows the schema the
 * endpoint defines and whether the user is signed in (introspection needs a signed-in user).
 */
(function () {
  var endpoint = '../graphql';

  function element(id) {
    return document.getElementById(id);
  }

  function pretty(text) {
    try {
      return JSON.stringify(JSON.parse(text), null, 2);
    } catch (e) {
      return text;
    }
  }

  element('run').addEventListener('click', function () {
    var body = { query: element('query').value };
    var variables = element('variables').value.trim();
    if (variables) {
      try {
        body.variables = JSON.parse(variables);
      } catch (e) {
        element('result').textContent = 'Variables: ' + e.message;
        return;
      }
    }
    fetch(endpoint, {
      method: 'POST',
      credentials: 'same-origin',
      headers: { 'Content-Type': 'application/json', 'Accept': 'application/json' },
      body: JSON.stringify(body)
    }).then(function (response) {
      return response.text();
    }).then(function (text) {
      element('result').textContent = pretty(text);
    });
  });

  fetch(endpoint, { credentials: 'same-origin', headers: { 'Accept': 'application/json' } }).then(function (response) {
    return response.text();
  }).then(function (text) {
    element('schema').textContent = text;
  });

  var user = document.body.getAttribute('data-user');
  fetch('../graphql/admin/protected.json', { credentials: 'same-origin' }).then(function (response) {
    element('user').textContent = response.ok ? 'Signed in' + (user ? ' as ' + user : '') : 'Not signed in: introspection is off';
  });
})();
