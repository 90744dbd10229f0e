&nbsp;&nbsp;<a href="$rt.path$$rt.url$">$rt.url$</a> $rt.title$<br>
