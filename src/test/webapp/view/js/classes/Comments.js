var a = 1; /* opens
   and closes */ var b = 2;
var c = 3; // see /* this
var d = 4;
var u = "http://x"; // link
var e = 5; /* never closed
var f = 6;
