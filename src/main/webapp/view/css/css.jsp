<%@ page contentType="text/css;charset=UTF-8" pageEncoding="UTF-8" %>
body {
  margin: 0;
  font-family: sans-serif;
}
