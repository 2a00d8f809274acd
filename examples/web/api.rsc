<rsb:script><rsb:info title="OData service">
    <input name="ds:operation#" default="people.rsd"/>
    <input name="ds:name#" default="People"/>
    <input name="ds:operation#" default="greet.rsb"/>
    <input name="ds:name#" default="Greet"/>
    <input name="ds:defaultformat" default="JSON"/>
    <input name="ds:httpforwardedheader" default="X-Forwarded-For"/>
  </rsb:info><rsb:call op="CaltaRia.ODataService"><rsb:push/></rsb:call></rsb:script>