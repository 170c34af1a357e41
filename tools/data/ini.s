ini.s
-1:map,rad
