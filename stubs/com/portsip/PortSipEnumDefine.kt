// Stand-in for the PortSIP VoIP SDK, which no registry serves: the one setting this module names.
package com.portsip

class PortSipEnumDefine {
    enum class AudioDevice { EARPIECE }
}
