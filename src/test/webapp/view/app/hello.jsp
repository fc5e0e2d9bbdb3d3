<p>Hello from the app page</p>
