' Makes the desktop shortcut that starts app.vbs
Set WshShell = CreateObject("WScript.Shell")
Set link = WshShell.CreateShortcut(WshShell.SpecialFolders("Desktop") & "\$SHORTCUT$.lnk")
link.TargetPath = "wscript.exe"
link.Arguments = """$SCRIPTPATH$"""
link.IconLocation = "$ICON$"
link.WorkingDirectory = "$WORKINGDIR$"
link.Save
