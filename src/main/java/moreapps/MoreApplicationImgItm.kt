package moreapps

// One entry of the more-apps list: image (asset name when offline, else URL), title and store link
class MoreApplicationImgItm {
    var img = ""
    var title = ""
    var playstore = ""
    var offline = false
}
