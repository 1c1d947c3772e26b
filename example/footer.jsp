Served by a JSP: 6 x 7 = <%= 6 * 7 %>
