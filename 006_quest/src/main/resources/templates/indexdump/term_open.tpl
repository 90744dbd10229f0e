<p><b>$rt.term$</b><br>
